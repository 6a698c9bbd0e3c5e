/*
 * Runs EmdefTask synchronously inside the Spring Boot application, using a stub emdef executable
 * and a local S3 mock process, then reads the stored result row back from async_api_results. The
 * mock is started once for the class on a free port, and the dynamic properties point the tenant
 * S3 client at it. A result row joins the status, output, exit code, flow and, for exports, the
 * output path with the EmdefEnum delimiter, and the tests split on it or match against it.
 */
package com.zaldetra.controlm.services.server.DeployApi.EmdefUtilityRunner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaldetra.controlm.services.AutomationApiApplication;
import com.zaldetra.controlm.services.server.asyncApiDbConnections.AsyncApiDbConnections;
import com.zaldetra.controlm.services.server.comm.marketplace.TenantS3BucketClient;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = AutomationApiApplication.CONFIG_NAME)
class EmdefTaskTest {

	private static final String BUCKET = "emdef-test";
	private static final String D = EmdefEnum.DELIMITER.getValue();
	private static int port;
	private static Process s3Mock;
	private static S3Client s3;

	@Autowired
	private AsyncApiDbConnections asyncApiDbConnections;
	@Autowired
	private TenantS3BucketClient tenantS3BucketClient;
	@Autowired
	private JdbcTemplate jdbcTemplate;
	@TempDir
	private Path dir;

	@BeforeAll
	static void startS3Mock() throws Exception {
		// Binding port 0 lets the OS pick a free port, which is read and then released so the mock
		// can take it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		s3Mock = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-jar", "target/s3mock.jar",
				"--com.adobe.testing.s3mock.http-port=" + port, "--com.adobe.testing.s3mock.domain.initial-buckets=" + BUCKET,
				"--server.port=0").redirectErrorStream(true).redirectOutput(new File("target/s3mock.log")).start();
		s3 = S3Client.builder().endpointOverride(URI.create("http://localhost:" + port)).region(Region.US_EAST_1).forcePathStyle(true)
				.credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create("s3mock", "s3mock"))).build();
		// Polls headBucket every 500 ms until the mock answers. It gives up after 120 retries,
		// about a minute, or as soon as the process has exited, and rethrows the last error.
		for (int i = 0; ; i++) {
			try {
				s3.headBucket(b -> b.bucket(BUCKET));
				return;
			} catch (SdkException e) {
				if (i == 120 || !s3Mock.isAlive()) {
					throw e;
				}
				Thread.sleep(500);
			}
		}
	}

	@AfterAll
	static void stopS3Mock() throws Exception {
		s3.close();
		s3Mock.destroy();
		s3Mock.waitFor();
	}

	@DynamicPropertySource
	static void s3Settings(DynamicPropertyRegistry registry) {
		// These suppliers read port lazily, so they see the value the BeforeAll hook chose.
		registry.add("tenant.s3.endpoint", () -> "http://localhost:" + port);
		registry.add("tenant.s3.bucket", () -> BUCKET);
	}

	/**
	 * Returns the single result row stored for the pool id under the emdef app name.
	 * queryForObject throws if there is no row, but a null result column comes back as null.
	 */
	private String run(String poolId, boolean isToUseS3, String... args) {
		new EmdefTask(List.of(args), poolId, null, asyncApiDbConnections, tenantS3BucketClient, isToUseS3).run();
		return jdbcTemplate.queryForObject("SELECT result FROM async_api_results WHERE pool_id = ? AND app_name = ?",
				String.class, poolId, EmdefEnum.EMDEF_APP.getValue());
	}

	@Test
	void importStoresCompletedOutputExitCodeAndFlow() throws Exception {
		Path in = Files.writeString(dir.resolve("jobs.xml"), "<DEFTABLE><JOB/></DEFTABLE>");
		// A backslash before the delimiter makes split match it literally, in case it is a regex
		// metacharacter.
		String[] parts = run(UUID.randomUUID().toString(), false, "stubs/emdef", "deftable", in.toString()).split("\\" + D);
		assertEquals("COMPLETED", parts[0]);
		assertTrue(parts[1].contains("read 2 elements") && parts[1].contains(in.toString()), parts[1]);
		assertEquals(List.of("0", "import"), List.of(parts[2], parts[3]));
	}

	@Test
	@Timeout(30)
	void outputLargerThanThePipeBufferIsStoredWhole() {
		// 100,000 characters exceed a typical OS pipe buffer, so the task has to drain the output
		// while the process runs or both sides block. The Timeout turns such a hang into a
		// failure.
		String value = "v".repeat(100_000);
		String result = run(UUID.randomUUID().toString(), false, "stubs/emdef", "exportdefjobs", "-ctm", value);
		assertTrue(result.startsWith("COMPLETED" + D) && result.contains(value) && result.endsWith(D + "0" + D + "import"));
	}

	@Test
	void exportToS3UploadsAndDeletesTheFile() {
		Path out = dir.resolve("export-" + UUID.randomUUID() + ".xml");
		// With S3 on and an -out file, the result also carries the export flow and the file path.
		String result = run(UUID.randomUUID().toString(), true, "stubs/emdef", "exportdefjobs", "-ctm", "X", "-out", out.toString());
		assertTrue(result.startsWith("COMPLETED" + D) && result.endsWith(D + "0" + D + "export" + D + out), result);
		// The local file is gone after the upload, and the object key is its bare file name.
		assertFalse(Files.exists(out));
		String uploaded = s3.getObjectAsBytes(b -> b.bucket(BUCKET).key(out.getFileName().toString())).asUtf8String();
		assertTrue(uploaded.contains("NAME=\"ctm\" VALUE=\"X\""), uploaded);
	}

	@Test
	void failedRunStoresFailedAndUnstartableCommandReplacesItWithNull() {
		String poolId = UUID.randomUUID().toString();
		// A missing input file makes the stub exit with code 2, which is stored as FAILED.
		String result = run(poolId, false, "stubs/emdef", "deftable", dir.resolve("missing.xml").toString());
		assertTrue(result.startsWith("FAILED" + D) && result.endsWith(D + "2" + D + "import"), result);
		// Reusing the pool id shows that an unstartable command overwrites the earlier row with a
		// null result.
		assertNull(run(poolId, false, dir.resolve("no-such-emdef").toString(), "deftable"));
	}
}
