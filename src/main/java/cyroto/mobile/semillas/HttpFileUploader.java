/*
 * Sends form fields and files to a url as one hand-built multipart/form-data POST. Each field
 * becomes a part delimited by "--" plus the boundary, and each file follows as a part named
 * fileToUpload holding its raw bytes. A final "--boundary--" line closes the body. The result is
 * true only for an HTTP 200 answer; any exception gives false.
 */
package cyroto.mobile.semillas;

import java.io.DataOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;

/**
 * Posts form fields and files to a url as multipart/form-data (FuncionesGenerales.subirArchivo):
 * one part per field, then one part per file under the name "fileToUpload", as UploadFileToServer
 * sends it.
 */
public class HttpFileUploader {

    String url;
    Map<String, String> params;
    String[] files;
    String boundary = "---------------------------boundary";

    public HttpFileUploader(String url, Map<String, String> params, String[] files) {
        this.url = url;
        this.params = params;
        this.files = files;
    }

    /** Returns true when the server answers HTTP 200. */
    public boolean doStart() {
        // Declared outside the try so that finally can disconnect even when an earlier step
        // throws.
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestMethod("POST");
            // Without doOutput the connection cannot give an output stream for the body.
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            DataOutputStream out = new DataOutputStream(con.getOutputStream());
            for (Map.Entry<String, String> field : params.entrySet()) {
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                        + field.getKey() + "\"\r\n\r\n" + field.getValue() + "\r\n").getBytes("UTF-8"));
            }
            for (String path : files) {
                File file = new File(path);
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"fileToUpload\"; filename=\""
                        + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
                // The whole file is read into memory; a missing or unreadable file throws and
                // doStart returns false.
                out.write(Files.readAllBytes(file.toPath()));
                out.write("\r\n".getBytes("UTF-8"));
            }
            // The closing delimiter ends with two extra dashes, which marks the last part.
            out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
            out.close();
            // Only 200 counts as success; 201 or any redirect also returns false.
            return con.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }
}
