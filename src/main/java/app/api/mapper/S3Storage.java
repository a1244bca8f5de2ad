package app.api.mapper;

import android.content.Context;
import android.util.Log;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobile.client.Callback;
import com.amazonaws.mobile.client.UserStateDetails;
import com.amazonaws.mobile.config.AWSConfiguration;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;

import java.util.concurrent.CountDownLatch;

import org.json.JSONException;

/**
 * The S3 client and transfer utility for uploads. While the system property memasik.server is set,
 * the client goes to that server's S3 replacement (path "/s3", path-style) and a plain stand-in
 * replaces the Cognito credentials, which can't be had there: anonymous credentials, so requests go
 * unsigned. Without the property the SDK's own endpoints and Cognito stay.
 */
public class S3Storage {

  private static final String TAG = "a";

  private AWSCredentialsProvider credentialsProvider;
  private TransferUtility transferUtility;
  private AmazonS3Client s3Client;

  // Blocks until the mobile client has finished initializing
  private AWSCredentialsProvider resolveCredentials(Context context) {
    // Stays null if the wait is interrupted, so the next call initializes again.
    if (this.credentialsProvider == null) {
      final CountDownLatch latch = new CountDownLatch(1);
      AWSMobileClient.getInstance().initialize(context, new Callback() {

        @Override
        public void onError(Exception e) {
          Log.e(TAG, "onError: ", e);
          // Counting down on error too keeps the wait from blocking forever; the provider is still
          // assigned afterwards.
          latch.countDown();
        }

        public void onSuccess(UserStateDetails userStateDetails) {
          latch.countDown();
        }

        @Override
        public void onResult(Object o) {
          onSuccess((UserStateDetails) o);
        }
      });
      try {
        latch.await();
        this.credentialsProvider = server() == null ? AWSMobileClient.getInstance() : new AWSCredentialsProvider() {
          @Override
          public AWSCredentials getCredentials() {
            return new AnonymousAWSCredentials();
          }

          @Override
          public void refresh() {
          }
        };
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
    return credentialsProvider;
  }

  public AmazonS3Client getS3Client(Context context) {
    if (this.s3Client == null) {
      try {
        // The region comes from the "Region" key of the "S3TransferUtility" section of the AWS
        // configuration.
        Region sRegion = Region.getRegion(new AWSConfiguration(context)
            .optJsonObject("S3TransferUtility").getString("Region"));
        this.s3Client = new AmazonS3Client(resolveCredentials(context), sRegion);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    return s3Client;
  }

  private static String server() {
    String server = System.getProperty("memasik.server");
    return server == null || server.isEmpty() ? null : server;
  }

  public TransferUtility getTransferUtility(Context context) {
    // Built once and reused; it shares the cached S3 client and its credentials.
    if (transferUtility == null) {
      this.transferUtility = TransferUtility.builder()
          .context(context)
          .s3Client(getS3Client(context))
          .awsConfiguration(new AWSConfiguration(context))
          .build();
      // After build: the builder sets the configuration's region, which resets the endpoint.
      if (server() != null) {
        s3Client.setEndpoint(server() + "/s3");
        s3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
      }
    }
    return transferUtility;
  }
}
