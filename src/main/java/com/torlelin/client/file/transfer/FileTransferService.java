package com.torlelin.client.file.transfer;

import com.torlelin.client.InternalException;
import com.torlelin.client.Utils;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

/**
 * Transfers files between this machine and the execution host of a session, over HTTP to the same
 * host, port and path prefix as the session's remote calls.
 */
public class FileTransferService {

    /**
     * Uploads a file into the session's folder on the remote machine.
     *
     * @return the file's path on the remote machine
     * @throws InternalException OPERATION_FAILURE when the transfer fails
     */
    public static String uploadFileToRemoteMachine(File file, ConnectionInfo connectionInfo) {
        return upload(file, connectionInfo, false);
    }

    /**
     * Uploads a zip archive of a folder, made by Utils.compressFolder; the remote machine unpacks it.
     *
     * @return the path of the unpacked folder on the remote machine
     * @throws InternalException OPERATION_FAILURE when the transfer fails
     */
    public static String uploadFolderToRemoteMachine(File zipFile, ConnectionInfo connectionInfo) {
        return upload(zipFile, connectionInfo, true);
    }

    /**
     * Downloads a file of the remote machine to its destination, unpacking it into the destination
     * when it is to be decompressed.
     *
     * @return the local path of the file, or of the folder it was unpacked into
     * @throws InternalException OPERATION_FAILURE when the transfer fails
     */
    public static String downloadFileFromRemoteMachine(DownloadInfo downloadInfo, ConnectionInfo connectionInfo) {
        File destination = Utils.prepareDownloadDestination(downloadInfo.getFileDestination());
        // An unpacked download goes first to a zip in the temp directory; the random UUID name
        // keeps concurrent downloads from sharing a file.
        File target = downloadInfo.isDecompress()
                ? new File(Utils.getTempDirectory(), UUID.randomUUID() + ".zip") : destination;
        // Downloads never ask the host to unzip; unpacking happens here.
        URI uri = buildUri(connectionInfo, "download", "path", downloadInfo.getFilePathOnRemoteMachine(), false);
        transfer(new HttpGet(uri), target);
        if (downloadInfo.isDecompress()) {
            return Utils.unzipFile(destination.getAbsolutePath(), target.getAbsolutePath());
        }
        return destination.getAbsolutePath();
    }

    private static String upload(File file, ConnectionInfo connectionInfo, boolean unzip) {
        HttpPost post = new HttpPost(buildUri(connectionInfo, "upload", "name", file.getName(), unzip));
        post.setEntity(new FileEntity(file));
        // With no file to save into, the answer body is returned as text; that text is the remote
        // path.
        return transfer(post, null);
    }

    private static URI buildUri(ConnectionInfo connectionInfo, String operation, String name, String value,
                                boolean unzip) {
        try {
            URIBuilder builder = new URIBuilder().setScheme(connectionInfo.secured ? "https" : "http")
                    .setHost(connectionInfo.host).setPort(connectionInfo.port)
                    .setPath(Utils.fixUrlPathPrefix(connectionInfo.urlPathPrefix) + "/files/" + operation)
                    .addParameter("session", connectionInfo.sessionId).addParameter(name, value);
            if (unzip) {
                builder.addParameter("unzip", "true");
            }
            // URIBuilder encodes the parameter values, so a path with spaces or & reaches the host
            // intact.
            return builder.build();
        } catch (URISyntaxException e) {
            throw new InternalException(e, "Invalid file transfer address: " + e.getMessage(),
                    InternalException.OPERATION_FAILURE);
        }
    }

    // Sends the request; the answer is saved into saveTo, or returned as text when saveTo is null.
    private static String transfer(HttpUriRequest request, File saveTo) {
        // A new HTTP client per transfer, closed in finally on success and failure alike.
        CloseableHttpClient client = HttpClientBuilder.create().build();
        try {
            HttpResponse response = client.execute(request);
            // Only status 200 counts as success; any other, including other 2xx codes, fails with
            // the body in the message.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new InternalException(null, "File transfer failed: " + response.getStatusLine() + " "
                        + EntityUtils.toString(response.getEntity()), InternalException.OPERATION_FAILURE);
            }
            if (saveTo == null) {
                return EntityUtils.toString(response.getEntity(), "UTF-8");
            }
            // Commons IO creates missing parent directories, overwrites an existing file and
            // closes the response stream.
            FileUtils.copyInputStreamToFile(response.getEntity().getContent(), saveTo);
            return saveTo.getAbsolutePath();
        } catch (IOException e) {
            // The InternalException above is unchecked and not an IOException, so it passes this
            // catch as it is.
            throw new InternalException(e, "File transfer failed: " + e.getMessage(), InternalException.OPERATION_FAILURE);
        } finally {
            IOUtils.closeQuietly(client);
        }
    }
}
