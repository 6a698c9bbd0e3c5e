/*
 * Uploads local files into one S3 bucket. A single S3Client is built at startup from the
 * tenant.s3.* properties, with a fixed endpoint, region and static access-key credentials.
 */
package com.zaldetra.controlm.services.server.comm.marketplace;

import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;

/**
 * Client of the tenant's S3 bucket; endpoint, region, bucket and credentials come from the tenant.s3.* settings.
 */
@Component
public class TenantS3BucketClient {

	private static final Logger log = LoggerFactory.getLogger(TenantS3BucketClient.class);

	private final S3Client s3Client;
	private final String bucket;

	public TenantS3BucketClient(@Value("${tenant.s3.endpoint}") String endpoint, @Value("${tenant.s3.region}") String region,
								@Value("${tenant.s3.bucket}") String bucket, @Value("${tenant.s3.accessKey}") String accessKey,
								@Value("${tenant.s3.secretKey}") String secretKey) {
		this.bucket = bucket;
		// The client is built once and reused. endpointOverride sends every call to the configured
		// endpoint, and forcePathStyle puts the bucket in the URL path instead of the host name.
		this.s3Client = S3Client.builder()
				.endpointOverride(URI.create(endpoint))
				.region(Region.of(region))
				.credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(accessKey, secretKey)))
				.forcePathStyle(true)
				.build();
	}

	/**
	 * Puts the file at {@code path} into the tenant's bucket under its file name.
	 */
	public void uploadFile(String path) {
		Path file = Paths.get(path);
		// Only the file name becomes the key. "/tmp/a/report.zip" and "/tmp/b/report.zip"
		// therefore share the key "report.zip", and the later upload replaces the earlier object.
		String key = file.getFileName().toString();
		log.debug("Uploading {} to bucket {} as {}", path, bucket, key);
		// The synchronous client blocks until the upload completes, using the file's contents as
		// the object body.
		s3Client.putObject(PutObjectRequest.builder().bucket(bucket).key(key).build(), RequestBody.fromFile(file));
	}
}
