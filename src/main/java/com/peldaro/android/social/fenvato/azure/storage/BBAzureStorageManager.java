/*
 * Gives the app one shared handle on Azure blob storage, with a public-read container for each
 * media kind, and uploads, downloads and deletes files in those containers. The first getInstance
 * call runs the constructor, which parses the connection string and creates or opens the four
 * containers once; if that fails, the container fields stay null. getContianer maps a type
 * constant to one of those containers, and the upload, download and delete methods take that
 * container. Upload and download return null on any failure instead of throwing, so callers must
 * check the result.
 */
package com.peldaro.android.social.fenvato.azure.storage;

import android.content.Context;
import android.graphics.Bitmap;

import com.peldaro.android.social.fenvato.common.BBConst;
import com.peldaro.android.social.fenvato.logger.RemoteLogger;
import com.peldaro.android.util.Utils;
import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.blob.BlobContainerPermissions;
import com.microsoft.azure.storage.blob.BlobContainerPublicAccessType;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlockBlob;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.Locale;

import junit.framework.Assert;

public class BBAzureStorageManager {

    /**
     * Created lazily by getInstance with no locking, so the containers are set up only on the
     * first call.
     */
    private static BBAzureStorageManager instance;

    private static final String TAG = "Azure-Blob";
    public static final String CONTAINER_IMAGE = "images";
    public static final String CONTAINER_AUDIO = "audio";
    public static final String CONTAINER_VIDEO = "video";
    public static final String CONTAINER_FILE = "file";


    private Context mContext;
    /**
     * Parsed from the connection string in createContainer and kept only to build mServiceClient.
     */
    private CloudStorageAccount mAcount;

    private CloudBlobContainer mImageContainer;
    private CloudBlobContainer mAudioContainer;
    private CloudBlobContainer mVideoContainer;
    private CloudBlobContainer mFileContainer;
    private CloudBlobClient mServiceClient;

    public static BBAzureStorageManager getInstance(Context context) {
        // Only the first call builds the account and containers; each later call just swaps in the
        // newest context.
        if ( instance == null ) instance = new BBAzureStorageManager(context);
        instance.setContext(context);

        return instance;
    }

    private BBAzureStorageManager(Context context) {
        mContext = context;
        createContainer();
    }


    public void setContext(Context context) {
        mContext = context;
    }


    /**
     * Returns null for a known type when setup failed, because the matching field was never
     * assigned.
     */
    public CloudBlobContainer getContianer(String type) {

        CloudBlobContainer container = null;

        if ( CONTAINER_IMAGE.equals(type) ) {
            container = mImageContainer;
        } else if ( CONTAINER_AUDIO.equals(type) ) {
            container = mAudioContainer;
        } else if ( CONTAINER_VIDEO.equals(type) ) {
            container = mVideoContainer;
        } else if ( CONTAINER_FILE.equals(type) ) {
            container = mFileContainer;
        } else {
            // The compared string literal is never null, so this assertion always fails and throws
            // for an unrecognised type instead of returning null.
            Assert.assertTrue("Not Implemented type" == null);
        }

        return container;
    }


    private String createDestFileName(String prefix, String surfix) {
        // Appends the current millisecond time so repeated uploads with the same prefix get
        // distinct names, e.g. prefix "photo", time 1500 and surfix ".jpg" give "photo_1500.jpg".
        String destFileName = String.format(Locale.getDefault(), "%s_%d%s", prefix, Utils.getTimeMilis(), surfix);
        return destFileName;
    }


    ////////////////////////////////////////////////////
    // Upload
    ////////////////////////////////////////////////////
    public String upload(CloudBlobContainer container, File file, String prefix, String surfix) {

        // Stays null unless the upload finishes, so any exception, including a null container,
        // ends up as a null return.
        String blobUrl = null;

        try {
            String fileName = createDestFileName(prefix, surfix);

            CloudBlockBlob blob = container.getBlockBlobReference(fileName);
            InputStream is = new FileInputStream(file);
            try {
                // The file length is passed as the exact byte count the blob upload reads from the
                // stream.
                blob.upload(is, file.length());
            } finally {
                // Closed in finally so the file handle is released even when the upload throws.
                is.close();
            }

            blobUrl = blob.getUri().toString();
            RemoteLogger.d(TAG, "File Uploaded from " + file.getAbsolutePath() + " to " + blobUrl);

        } catch (Exception e) {
            e.printStackTrace();
            blobUrl = null;
        }

        return blobUrl;
    }


    ////////////////////////////////////////////////////
    // Download
    ////////////////////////////////////////////////////
    public File download(CloudBlobContainer container, String blobName, String prefix, String surfix) {
        File file = null;

        try {
            CloudBlockBlob blob = container.getBlockBlobReference(blobName);
            // The local copy goes into a fresh temp file, so the local name follows prefix and
            // surfix rather than the blob name.
            file = File.createTempFile(prefix, surfix);
            // Marks the file for removal when the JVM exits, so callers must copy it if they need
            // it to persist.
            file.deleteOnExit();

            blob.downloadToFile(file.getAbsolutePath());
            RemoteLogger.d(TAG, "File Downloaded from " + blob.getUri().toString() + " to " + file.getAbsolutePath());

        } catch (Exception e) {
            e.printStackTrace();
            // Returning null means the caller cannot tell a missing blob from a network failure.
            file = null;
        }

        return file;
    }

    public boolean delete(CloudBlobContainer container, String url) {
        boolean bSuccess = false;

        String baseUrl = container.getUri().toString();
        // Only URLs that point into this container are accepted; any other URL returns false
        // without a network call.
        if (!url.startsWith(baseUrl)) {
            return bSuccess;
        }

        // Strips the container URI to leave the blob name, e.g. "<container URI>/photo_1500.jpg"
        // leaves "/photo_1500.jpg", and the next step removes the slash.
        String fileName = url.substring(baseUrl.length());
        if (fileName.startsWith("/")) fileName = fileName.substring(1);
        try {
            CloudBlockBlob blob = container.getBlockBlobReference(fileName);
            // False also covers a blob that did not exist, so a second delete of the same URL
            // returns false.
            bSuccess = blob.deleteIfExists();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bSuccess;
    }


    ////////////////////////////////////////////////////
    // Upload Image
    ////////////////////////////////////////////////////
    public String uploadImage(Bitmap imageBitmap, String prefix) {
        String blobURL = null;

        File file = null;
        try {
            // The "-" suffix on the prefix keeps createTempFile's minimum prefix length when the
            // caller passes two characters; a shorter prefix throws IllegalArgumentException,
            // which this catch does not handle.
            file = File.createTempFile(prefix + "-", "");
            file.deleteOnExit();

            FileOutputStream out = new FileOutputStream(file);
            try {
                // Writes the bitmap as JPEG at full quality (100), which is why the upload below
                // names the blob with ".jpg".
                imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } finally {
                out.close();
            }

            // The blob name comes from createDestFileName, not from the temp file's name, and the
            // temp file is only removed when the JVM exits.
            blobURL = uploadImage(file, prefix, ".jpg");
        } catch (IOException e) {
            e.printStackTrace();
        }

        return blobURL;
    }


    public String uploadImage(File imageFile, String prefix, String surfix) {
        return upload(getContianer(CONTAINER_IMAGE), imageFile, prefix, surfix);
    }


    ////////////////////////////////////////////////////
    // Down Image
    ////////////////////////////////////////////////////
    public File downloadImage(String blobName, String prefix, String surfix) {
        return download(getContianer(CONTAINER_IMAGE), blobName, prefix, surfix);
    }


    ////////////////////////////////////////////////////
    // Container
    ////////////////////////////////////////////////////
    private void createContainer() {
        try {
            // Any failure here, or in the calls below, leaves every later container field null.
            mAcount = CloudStorageAccount.parse(BBConst.AZURE_STROAGE_CONNECTION_STRING);
            mServiceClient = mAcount.createCloudBlobClient();

            // Container name must be lower case.
            mImageContainer = createContainer(CONTAINER_IMAGE);
            mAudioContainer = createContainer(CONTAINER_AUDIO);
            mVideoContainer = createContainer(CONTAINER_VIDEO);
            mFileContainer = createContainer(CONTAINER_FILE);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a container reference even when the permission call fails, and returns null only if
     * the reference itself could not be obtained.
     */
    private CloudBlobContainer createContainer(String name) {

        CloudBlobContainer container = null;

        try {
            container = mServiceClient.getContainerReference(name);
            // Safe to repeat on every start because it only creates the container when it is
            // missing.
            container.createIfNotExists();

            setUploadPermission(container);

        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (StorageException e) {
            e.printStackTrace();
        }

        return container;
    }



    /**
     * BLOB public access lets anyone read a blob by its URL without credentials while container
     * listing stays private, which is what makes the URLs from upload directly usable.
     */
    private void setUploadPermission(CloudBlobContainer container) throws StorageException {
        // Create a permissions object.
        BlobContainerPermissions containerPermissions = new BlobContainerPermissions();

        // Include public access in the permissions object.
        containerPermissions.setPublicAccess(BlobContainerPublicAccessType.BLOB);

        // Set the permissions on the container.
        container.uploadPermissions(containerPermissions);
    }


}
