/*
 * Tests the pin and certificate extractor from the outside. A TLS server on loopback is started
 * once before all tests and serves the key store's certificate chain. Each test runs the tool as a
 * separate java process in a fresh working directory, then checks its exit code, its captured
 * output and error text, and the files it wrote. The static server and servedChain are set in
 * startServer and read by the tests and by run, so startServer must run before any test that reads
 * the server's port.
 */
package com.wellato.ssltools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Runs the tool as its users do, in a child JVM, against a TLS server on
 * loopback that serves the leaf and CA certificates of src/test/resources/server.p12.
 */
class CertificateAndPinsExtractorTest {

	// SPKI pins of the key store's certificates, computed with openssl:
	// openssl x509 -pubkey -noout | openssl pkey -pubin -outform der | openssl dgst -sha256 -binary | base64
	private static final String LEAF_PIN = "uNNiiQFWDpwDVIXiTh9rxHZ72sKarXr7LCRD8aoSaQI=";
	private static final String CA_PIN = "ZQCfQ/MHU4x4bp9Y9qR4edfH0/q8J61kB5AnW9Y2TJI=";

	private static SSLServerSocket server;
	/**
	 * The tests treat element 0 as the leaf and element 1 as the CA, matching the file names they
	 * compare against.
	 */
	private static Certificate[] servedChain;

	/**
	 * This is the child process's working directory, so the tool's output files land here; it is
	 * fresh for each test, so a check that ssl_pins.json is absent cannot see an earlier test's
	 * file.
	 */
	@TempDir
	Path workDir;

	/**
	 * Kept apart from workDir so the captured out and err files never mix with the files the tool
	 * writes.
	 */
	@TempDir
	Path logDir;

	@BeforeAll
	static void startServer() throws Exception {
		// The same password opens the key store and its key entry, since both load and kmf.init
		// use it.
		char[] password = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = CertificateAndPinsExtractorTest.class.getResourceAsStream("/server.p12")) {
			keyStore.load(in, password);
		}
		servedChain = keyStore.getCertificateChain("server");
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext ctx = SSLContext.getInstance("TLS");
		// Null trust managers and null randomness take the defaults; the server asks no client
		// certificate.
		ctx.init(kmf.getKeyManagers(), null, null);
		// Port 0 picks a free port, which run reads back with getLocalPort; binding to loopback
		// keeps the server off other interfaces.
		server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0, 10,
				InetAddress.getLoopbackAddress());
		// Completes one handshake per connection and closes it; exceptions are swallowed so that
		// one failed client does not end the loop.
		Thread acceptor = new Thread(() -> {
			while (!server.isClosed()) {
				try (Socket socket = server.accept()) {
					((SSLSocket) socket).startHandshake();
				} catch (Exception e) {
					// a client that leaves early, or the server closing
				}
			}
		});
		// As a daemon the thread cannot keep the test JVM alive.
		acceptor.setDaemon(true);
		acceptor.start();
	}

	@AfterAll
	static void stopServer() throws Exception {
		// Closing makes the blocked accept throw, and the loop condition then ends the thread.
		server.close();
	}

	@Test
	void extractsPinsAndDerCertificatesByDefault() throws Exception {
		Result result = run();
		assertEquals(0, result.exitCode, result.err);
		// indexOf gives -1 when a line is absent, so leaf >= 0 && ca > leaf checks both lines are
		// present and the leaf comes first.
		int leaf = result.out.indexOf("CN: localhost\t Public Key: " + LEAF_PIN);
		int ca = result.out.indexOf("CN: Test CA\t Public Key: " + CA_PIN);
		assertTrue(leaf >= 0 && ca > leaf, result.out);

		Map<String, String> expected = new HashMap<>();
		expected.put("localhost", LEAF_PIN);
		expected.put("Test CA", CA_PIN);
		assertEquals(expected, new ObjectMapper().readValue(workDir.resolve("ssl_pins.json").toFile(), Map.class));
		// Files are named by CN, with the space in "Test CA" written as an underscore.
		assertArrayEquals(servedChain[0].getEncoded(), Files.readAllBytes(workDir.resolve("localhost.der")));
		assertArrayEquals(servedChain[1].getEncoded(), Files.readAllBytes(workDir.resolve("Test_CA.der")));
	}

	@Test
	void writesPemCertificates() throws Exception {
		assertEquals(0, run("--cert_format", "pem").exitCode);
		String[] names = { "localhost.pem", "Test_CA.pem" };
		for (int i = 0; i < names.length; i++) {
			String pem = new String(Files.readAllBytes(workDir.resolve(names[i])), StandardCharsets.US_ASCII);
			assertTrue(pem.startsWith(CertificateAndPinsExtractor.BEGIN_CERT + "\n"), pem);
			assertTrue(pem.endsWith("\n" + CertificateAndPinsExtractor.END_CERT + "\n"), pem);
			// Cuts off the header and the final END line with its trailing newline; the newlines
			// left in the body are skipped by the MIME decoder.
			String body = pem.substring(CertificateAndPinsExtractor.BEGIN_CERT.length(),
					pem.length() - CertificateAndPinsExtractor.END_CERT.length() - 1);
			assertArrayEquals(servedChain[i].getEncoded(), Base64.getMimeDecoder().decode(body));
		}
	}

	@Test
	void fallsBackToDerForUnknownFormat() throws Exception {
		Result result = run("--cert_format", "xml");
		assertTrue(result.out.contains("Invalid cert format provided - 'xml'. Defaulting to 'der'"), result.out);
		assertArrayEquals(servedChain[0].getEncoded(), Files.readAllBytes(workDir.resolve("localhost.der")));
		assertTrue(Files.exists(workDir.resolve("Test_CA.der")));
	}

	@Test
	void printsUsageForHelp() throws Exception {
		Result result = runWithArgs("--help");
		// Help ends with the same status as the error cases and writes no pins file.
		assertEquals(255, result.exitCode);
		for (String option : new String[] { "--help", "--ssl_host", "--ssl_port", "--spki_pin_alg", "--cert_format" }) {
			assertTrue(result.out.contains(option), result.out);
		}
		assertFalse(Files.exists(workDir.resolve("ssl_pins.json")));
	}

	@ParameterizedTest
	@CsvSource(delimiter = '|', value = {
			"--ssl_port 443 | ERROR - SSL host argument is missing.",
			"--ssl_host 127.0.0.1 --spki_pin_alg SHA-1 | ERROR - Only SHA-256 algorithm is supported currently",
			"--ssl_host 127.0.0.1 --verbose | \"--verbose\" is not a valid option",
			"--ssl_host 127.0.0.1 --ssl_port 1 | java.net.ConnectException" })
	void rejectsBadArguments(String args, String error) throws Exception {
		// Arguments are split on single spaces, so each case must use single spaces; port 1 on
		// loopback is expected to refuse the connection.
		Result result = runWithArgs(args.split(" "));
		assertEquals(255, result.exitCode);
		assertTrue(result.err.contains(error), result.err);
		assertFalse(Files.exists(workDir.resolve("ssl_pins.json")));
	}

	/** Runs the tool against the test server with the extra options given. */
	private Result run(String... options) throws Exception {
		List<String> args = new ArrayList<>(Arrays.asList("--ssl_host", "127.0.0.1",
				"--ssl_port", String.valueOf(server.getLocalPort())));
		args.addAll(Arrays.asList(options));
		return runWithArgs(args.toArray(new String[0]));
	}

	private Result runWithArgs(String... args) throws Exception {
		// Uses the test JVM's own java binary and class path, so the child runs the classes just
		// compiled.
		List<String> command = new ArrayList<>(Arrays.asList(
				System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), CertificateAndPinsExtractor.class.getName()));
		command.addAll(Arrays.asList(args));
		File out = logDir.resolve("out").toFile();
		File err = logDir.resolve("err").toFile();
		// Output goes to files rather than pipes, so the child never blocks on a full pipe while
		// the test waits.
		Process process = new ProcessBuilder(command).directory(workDir.toFile())
				.redirectOutput(out).redirectError(err).start();
		// waitFor returns false when the 60 seconds run out, which fails the test.
		assertTrue(process.waitFor(60, TimeUnit.SECONDS), "the tool did not finish");
		// Both streams are decoded with the platform default charset.
		return new Result(process.exitValue(), new String(Files.readAllBytes(out.toPath())),
				new String(Files.readAllBytes(err.toPath())));
	}

	private static final class Result {
		final int exitCode;
		final String out;
		final String err;

		Result(int exitCode, String out, String err) {
			this.exitCode = exitCode;
			this.out = out;
			this.err = err;
		}
	}
}
