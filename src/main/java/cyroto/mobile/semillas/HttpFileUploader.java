package cyroto.mobile.semillas;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Posts form fields and files to a url as multipart/form-data (FuncionesGenerales.subirArchivo).
 * Fields go first, one part each, then one part per file carrying its file name. The first file
 * is sent under the name "fileToUpload", the same name UploadFileToServer uses for the same
 * server; any further file gets "fileToUpload1", "fileToUpload2" and so on.
 *
 * doStart blocks until the server answers, so it must not run where network access is refused.
 */
public class HttpFileUploader {

    private static final String TAG = "HttpFileUploader";
    private static final String CRLF = "\r\n";
    private static final String FILE_FIELD = "fileToUpload";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final String url;
    private final Map<String, String> params;
    private final String[] files;
    private final String boundary;

    /**
     * @param url    address the form is posted to
     * @param params form fields, name to value; may be null
     * @param files  paths of the files to send; may be null
     */
    public HttpFileUploader(String url, Map<String, String> params, String[] files) {
        this.url = url;
        this.params = params;
        this.files = files;
        this.boundary = "----SICESEBoundary" + System.currentTimeMillis();
    }

    /**
     * Sends the request.
     *
     * @return true when the server answers HTTP 200; false on any other answer or on any error,
     * such as a missing file or no network.
     */
    public boolean doStart() {
        HttpURLConnection con = null;
        try {
            // Every part header is built first, so the exact body length is known before sending.
            ByteArrayOutputStream fields = new ByteArrayOutputStream();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    String value = entry.getValue() == null ? "" : entry.getValue();
                    fields.write(bytes("--" + boundary + CRLF
                            + "Content-Disposition: form-data; name=\"" + entry.getKey() + "\""
                            + CRLF + CRLF + value + CRLF));
                }
            }

            List<File> fileList = new ArrayList<>();
            List<byte[]> fileHeaders = new ArrayList<>();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    File file = new File(files[i]);
                    if (!file.isFile()) {
                        Log.e(TAG, "File not found: " + files[i]);
                        return false;
                    }
                    String type = URLConnection.guessContentTypeFromName(file.getName());
                    if (type == null) {
                        type = "application/octet-stream";
                    }
                    String fieldName = i == 0 ? FILE_FIELD : FILE_FIELD + i;
                    fileList.add(file);
                    fileHeaders.add(bytes("--" + boundary + CRLF
                            + "Content-Disposition: form-data; name=\"" + fieldName
                            + "\"; filename=\"" + file.getName() + "\"" + CRLF
                            + "Content-Type: " + type + CRLF + CRLF));
                }
            }
            byte[] fieldBytes = fields.toByteArray();
            byte[] closing = bytes("--" + boundary + "--" + CRLF);
            byte[] crlf = bytes(CRLF);

            long length = fieldBytes.length + closing.length;
            for (int i = 0; i < fileList.size(); i++) {
                length += fileHeaders.get(i).length + fileList.get(i).length() + crlf.length;
            }

            con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setDoInput(true);
            con.setUseCaches(false);
            con.setConnectTimeout(30000);
            con.setReadTimeout(60000);
            con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            if (length <= Integer.MAX_VALUE) {
                con.setFixedLengthStreamingMode((int) length);
            } else {
                con.setChunkedStreamingMode(0);
            }

            OutputStream out = con.getOutputStream();
            try {
                out.write(fieldBytes);
                byte[] buffer = new byte[8192];
                for (int i = 0; i < fileList.size(); i++) {
                    out.write(fileHeaders.get(i));
                    InputStream in = new FileInputStream(fileList.get(i));
                    try {
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                    } finally {
                        in.close();
                    }
                    out.write(crlf);
                }
                out.write(closing);
                out.flush();
            } finally {
                out.close();
            }

            int code = con.getResponseCode();
            Log.d(TAG, "HTTP " + code + " from " + url);
            return code == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    private static byte[] bytes(String s) {
        return s.getBytes(UTF8);
    }
}
