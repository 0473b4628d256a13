/*
 * Uploads one stored help request to the server as a multipart POST on the IntentService worker
 * thread. onHandleIntent reads the post row named by the intent's data URI. Only when that row has
 * an image URI does it load the picture, encode it and send it with seven text fields taken from
 * the intent extras. The stored user's session token is added to the URL as a query parameter.
 * Errors are logged and swallowed, and the reader, response entity and cursor are released after
 * the attempt.
 */
package com.aldelio.amulet.service;

import android.app.IntentService;
import android.content.CursorLoader;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import com.aldelio.amulet.activity.UserPostsFragment;
import com.aldelio.amulet.data.AmuletUserHelper;
import com.aldelio.amulet.utility.Base64;
import com.aldelio.amulet.utility.HttpClientFactory;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class HelpRequestUploadService extends IntentService {
        public static final String LOG_TAG = HelpRequestUploadService.class.getSimpleName();
        private static final String ACTION_UPLOAD_DATA = "com.aldelio.amulet.service.action.LOAD_DATA";

        /**
         * IntentService needs a no-argument constructor so the system can create the service, and
         * the name passed up labels its worker thread.
         */
        public HelpRequestUploadService(){
            super("HelpRequestUploadService");
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            Log.d(LOG_TAG, "starting service");

                //get the data firstly from the database, and then upload it to the server
                Uri postUri = intent.getData();
                // loadInBackground is called directly rather than through a LoaderManager, so the
                // query runs synchronously on this worker thread. The column indexes read below
                // depend on the order of the post projection.
                CursorLoader loader = new CursorLoader(HelpRequestUploadService.this, postUri,
                                                UserPostsFragment.POST_COLUMNS,null, null, null);
                Cursor cursor = loader.loadInBackground();
                // If the URI matched no post, nothing is sent and the cursor is just closed.
                if(cursor.moveToFirst()) {
                    String image = cursor.getString(UserPostsFragment.COL_POST_IMAGE);

                    // A null image column leaves filePath null, and such posts are skipped
                    // entirely, so requests without an image are not uploaded by this service.
                    final Uri filePath = image != null ? Uri.parse(image) : null;
                    if(filePath!=null) {
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};
                        Bitmap yourSelectedImage ;

                            HttpClient httpclient;
                            String sessionToken;
                            HttpPost httppost;

                            HttpContext httpContext;
                            HttpResponse response = null;
                            HttpEntity entity = null;
                            BufferedReader r = null;
                            try {
                                // getBitmap decodes the full image into memory. Any failure here,
                                // in the user lookup or in the HTTP call drops into the catch
                                // blocks below, which only log.
                                yourSelectedImage = MediaStore.Images.Media.getBitmap(getContentResolver(), filePath);
                                Log.d(LOG_TAG, "got data : " + yourSelectedImage);
                                sessionToken = AmuletUserHelper.getInstance().getUser(getApplicationContext()).getSessiontoken();

                                String URL = "https://web.helpline.example/requestHelp";
                                Uri uri = Uri.parse(URL);
                                Uri.Builder builder = uri.buildUpon();
                                // appendQueryParameter encodes the token, so a token abc turns the
                                // base URL into .../requestHelp?sessionToken=abc.
                                URL = builder.appendQueryParameter("sessionToken", sessionToken).build().toString();

                                httpclient = HttpClientFactory.getThreadSafeClient();

                                httppost = new HttpPost(URL);
                                httpContext = new BasicHttpContext();
                                MultipartEntity reqentity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                                ByteArrayOutputStream bstream = new ByteArrayOutputStream();
                                // Quality 100 gives the largest JPEG, and Base64 then grows it by
                                // a third: every 3 bytes become 4 characters, so a 300,000-byte
                                // JPEG is sent as a 400,000-character text part.
                                yourSelectedImage.compress(Bitmap.CompressFormat.JPEG, 100, bstream);
                                byte[] byte_arr = bstream.toByteArray();
                                String image_str = Base64.encodeBytes(byte_arr);
                                reqentity.addPart("imageUploaded", new StringBody(image_str));

                                // Every text part is read from the extras with getString, so the
                                // caller has to put these values as strings.
                                Bundle extras = intent.getExtras();

                                reqentity.addPart("helpText",new StringBody(extras.getString("helpText")));
                                reqentity.addPart("urgency", new StringBody(extras.getString("urgency")));
                                reqentity.addPart("actions", new StringBody(extras.getString("actions")));
                                reqentity.addPart("createdDt", new StringBody(extras.getString("createdDt")));
                                reqentity.addPart("updatedDt", new StringBody(extras.getString("updatedDt")));
                                reqentity.addPart("location", new StringBody(extras.getString("location")));
                                reqentity.addPart("user", new StringBody(extras.getString("user")));

                                //other parts can also be added

                                httppost.setEntity(reqentity);
                                // Only the first line of the response body is read as the server's
                                // reply.
                                response = httpclient.execute(httppost, httpContext);
                                entity = response.getEntity();
                                r = new BufferedReader(new InputStreamReader(entity.getContent(), "UTF-8"));

                                String sResponse = r.readLine();

                                //get the success message from the server if the file has been uploaded successfully.
                                if (sResponse.contains("success")){
                                }
                            }catch(NoHttpResponseException e){
                                // None of these handlers retries; each only logs at verbose level.
                                Log.v(LOG_TAG, "Request upload request failed");
                            }catch (ConnectTimeoutException e) {
                                Log.v(LOG_TAG, "Request upload request failed");
                            }catch (Exception e) {
                                Log.v(LOG_TAG, "Request upload request failed");
                            } finally {
                                // Closing the reader and consuming the entity release the
                                // connection held by the shared client, and each is guarded
                                // separately so one failure does not skip the other.
                                if (r != null)
                                    try {
                                        r.close();
                                    } catch (Exception e) {
                                    }
                                if (entity != null)
                                    try {
                                        entity.consumeContent();
                                    } catch (Exception e) {
                                    }
                            }
                    }
                }
                cursor.close();


        }

}
