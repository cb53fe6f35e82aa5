/*
 * Posts one file as a multipart/form-data request on a worker thread and returns the server's
 * reply text. The caller sets the file path and the form fields before execute. onPreExecute turns
 * the path into a File and records its size, and doInBackground needs both for the body and the
 * progress. The body is sent with a length computed in advance: the header parts, then the file
 * bytes, then a closing boundary. The whole response body is returned, or null if any exception
 * occurs.
 */
package cyroto.mobile.semillas;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class UploadFileToServer extends AsyncTask<String, String, String> {
    /**
     * Set in onPreExecute from the file length and used as the divisor for the progress
     * percentage.
     */
    int totalSize=0;
    File sourceFile;
    String filePath, RESPONSE;
    /**
     * Upload endpoint built from the shared server base address.
     */
    String FILE_UPLOAD_URL = Constants.UPLOAD_SERVER + "/fida/mobile.php/sicese/upload_file";
    Map<String, String> parametros;
    ImageView imageview;
    private static final int REQUEST_WRITE_STORAGE = 112;

    public void setParametros(Map<String, String> parametros){
        this.parametros = parametros;
    }

    public String getFilePath(){
        return filePath;
    }

    public void setFilePath(String file){
        filePath = file;
    }

    @Override
    protected void onPreExecute() {
        // filePath must be set before execute, because the File is built here and doInBackground
        // relies on it.
        sourceFile = new File(filePath);
        totalSize = (int) sourceFile.length();
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(String... values) {
        // Progress is only logged, as a percentage string.
        Log.d("PROG", values[0]);
    }

    @Override
    protected String doInBackground(String... param) {
        // setFollowRedirects is static, so this turns off automatic redirects for every
        // HttpURLConnection in the process, not only this one.
        HttpURLConnection.setFollowRedirects(false);
        String fileName = sourceFile.getName();
        HttpURLConnection con = null;
        try {
            int bytesRead, bufferSize;
            byte[] buffer;
            con = (HttpURLConnection) new URL(FILE_UPLOAD_URL).openConnection();
            con.setRequestMethod("POST");

            String attachmentName = "fileToUpload";
            String attachmentFileName = fileName;
            String crlf = "\r\n";
            String twoHyphens = "--";
            String boundary =  "---------------------------boundary";
            // Closing delimiter: CRLF, two hyphens, the boundary, two hyphens and CRLF, which is
            // the boundary length plus 8 bytes.
            String tail = crlf + "--" + boundary +
                    twoHyphens + crlf;

            con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            con.setDoOutput(true);
            String metaData="";
            // The first part is a form field named metadata with an empty value.
            metaData = "--" + boundary + "\r\n" +
                    "Content-Disposition: form-data; name=\"metadata\"" + "\r\n\r\n" + "\r\n";

            String fileHeader =  "--" + boundary + crlf +
                    "Content-Disposition: form-data; name=\"" +attachmentName+"\"; filename=\"" + attachmentFileName + "\"" +
                    crlf + "Content-Type: application/octet-stream" + crlf +"Content-Transfer-Encoding: binary" + crlf;
            // Opening boundary for the parameter parts. Each parameter then adds its disposition,
            // a blank line, its value and the next boundary line, so the file header follows right
            // after the last one.
            String headString =  "--" + boundary + crlf;

            // Form fields go before the file part
            for (String key : parametros.keySet()) {
                String value = parametros.get(key);
                headString += "Content-Disposition: form-data; name=\""+key+"\";"+ crlf;
                headString += crlf;
                headString += value + crlf;
                headString +=  "--" + boundary + crlf;
            }

            // Byte count of the file plus the closing tail. The same value also goes into a
            // Content-length line inside the file part.
            long fileLength = sourceFile.length() + tail.length();
            String fileLengthString = "Content-length: " + fileLength + crlf;
            String send = headString + fileHeader + fileLengthString + crlf;

            send=metaData+send;

            // Full body size. writeBytes emits one byte per char, so send.length() equals the
            // bytes written only while every header and parameter value is single-byte text; for
            // other chars the high byte is dropped. Fixed-length streaming then requires exactly
            // this many bytes, or the request fails.
            long totalSizeNew=fileLength + send.length();

            con.setRequestProperty("Content-length", totalSizeNew + "");
            // The cast to int means the whole body length must fit in an int.
            con.setFixedLengthStreamingMode((int) totalSizeNew);
            con.connect();

            DataOutputStream output = new DataOutputStream(con.getOutputStream());
            output.writeBytes(send);
            output.flush();

            bufferSize = 1024;
            buffer = new byte[bufferSize];

            FileInputStream fileInputStream = new FileInputStream(sourceFile);
            BufferedInputStream bi = new BufferedInputStream(fileInputStream);

            int bytesReadSum=0;
            // Copies the file in 1 KB chunks, flushing after each one. The percentage is the
            // cumulative bytes times 100 over totalSize; for example, 512 bytes of 2048 gives 25.
            while ((bytesRead = bi.read(buffer)) != -1) {
                output.write(buffer,0,bytesRead);
                output.flush();
                bytesReadSum+=bytesRead;
                publishProgress(""+(bytesReadSum*100/totalSize));
            }
            bi.close();
            output.writeBytes(tail);
            output.flush();
            output.close();

            // Reads the reply line by line and joins the lines without separators. For an HTTP
            // error status getInputStream throws, and the method returns null.
            BufferedReader ir = new BufferedReader(new InputStreamReader(con.getInputStream()));
            StringBuilder responseString= new StringBuilder();
            String outputString;
            while ((outputString = ir.readLine()) != null) { responseString.append(outputString); }
            RESPONSE = responseString.toString();

            return RESPONSE;
        } catch (Exception e) { e.printStackTrace(); } finally { if (con != null) con.disconnect(); }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        // Logs the reply. Subclasses that override this, such as the one in Subir_datos, call
        // super to keep the log.
        Log.e("Response", "Response from server: " + result);
        super.onPostExecute(result);
    }
}
