/*
 * Connects to a TLS server, collects the certificate chain the server presents, and writes each
 * certificate to a DER or PEM file and its public-key pin to ssl_pins.json. main first builds an
 * instance from the command-line options, then a second one from the host, port and algorithm
 * those options hold. That instance's handshake runs CustomSSLTrustManager.checkServerTrusted,
 * which fills the static certChain and pinMap. After that, main sets the static certFormat and
 * exports the certificates and pins. The handshake must therefore finish before the export loop
 * and the JSON write.
 */
package com.wellato.ssltools;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;
import org.kohsuke.args4j.OptionDef;
import org.kohsuke.args4j.spi.BooleanOptionHandler;
import org.kohsuke.args4j.spi.Setter;

/**
 * This utility program is used to extract SSL Certificates in either DER
 * ("Binary") or PEM (Plain Text - aka "Base64") format and their
 * corresponding SPKI Pins from SSL Servers directly and write the pins to a
 * JSON file.
 */
public class CertificateAndPinsExtractor {

	/**
	 * Used both as the default and as the only algorithm that option validation accepts.
	 */
	private static final String DEFAULT_HASH_ALGORITHM = "SHA-256";
	public static final String BEGIN_CERT = "-----BEGIN CERTIFICATE-----";
	public static final String END_CERT = "-----END CERTIFICATE-----";
	private String hostname;
	private int hostPort;
	/**
	 * Reused for every certificate, because digest() resets it after each hash.
	 */
	private MessageDigest md;
	private final Flags flags = new Flags();
	private PrintStream errorStream;
	private boolean errors = false;
	/**
	 * Static and set in main, because the static fetchCertificate reads it instead of the flags.
	 */
	private static String certFormat;
	/**
	 * Filled during the handshake in the order the server's chain array lists the certificates.
	 */
	final static List<X509Certificate> certChain = new ArrayList<X509Certificate>();
	/**
	 * Keyed by CN, or by the full subject name if there is no CN, so two certificates with the
	 * same name keep only the later pin.
	 */
	final static Map<String, String> pinMap = new HashMap<>();

	/**
	 * Constructs an extractor for the given SSL server.
	 * 
	 * @param hostname            SSL hostname to connect to
	 * @param hostPort            Host Port to connect to
	 * @param spkiPinAlgorithm    SPKI Pin generation algorithm
	 * @throws Exception when the specified hash algorithm is not found
	 */
	public CertificateAndPinsExtractor(final String hostname, final int hostPort, final String spkiPinAlgorithm)
			throws Exception {
		this.hostname = hostname;
		this.hostPort = hostPort;
		// An unknown algorithm name throws here, and main catches it.
		md = MessageDigest.getInstance(spkiPinAlgorithm);
	}

	/**
	 * 
	 * Constructs a CertificateAndPinsExtractor with specified input arguments.
	 * 
	 * @param args the commands/options to be executed.
	 */
	public CertificateAndPinsExtractor(String[] args) {
		// Only parses and checks the options; no connection is made here.
		initConfigFromFlags(args, System.out, System.err);
	}

	private void initConfigFromFlags(String[] argv, PrintStream out, PrintStream err) {
		this.errorStream = err;
		try {
			flags.parse(argv);
		} catch (final CmdLineException cle) {
			// A parse failure is recorded without returning, so the later checks can still add
			// their own messages.
			reportError(cle.getMessage());
		}

		if (flags.displayHelp) {
			flags.printUsage(out);
			// Help exits before any other check runs.
			System.exit(-1);
		}

		if (flags.sslPort == null) {
			flags.sslPort = 443;
		}

		if (flags.sslHost == null) {
			reportError("ERROR - SSL host argument is missing.");
		}

		if (flags.spkiPinAlgorithm == null) {
			flags.spkiPinAlgorithm = CertificateAndPinsExtractor.DEFAULT_HASH_ALGORITHM;
		}

		if ((flags.certFormat == null) || (flags.certFormat.isEmpty())) {
			flags.certFormat = "der";
		}

		// By this point the algorithm is never null, and the case-insensitive match lets "sha-256"
		// pass.
		if ((flags.spkiPinAlgorithm != null)
				&& (!flags.spkiPinAlgorithm.equalsIgnoreCase(CertificateAndPinsExtractor.DEFAULT_HASH_ALGORITHM))) {
			reportError("ERROR - Only SHA-256 algorithm is supported currently");
		}

		// The usage hint is printed once, after every error message.
		if (errors) {
			printUsageAfterErrors(this.errorStream);
		}
		// reportError writes to errorStream, so it is called above only while that field is set.
		this.errorStream = null;
	}

	private void reportError(final String msg) {
		// main reads this flag through hasErrors to decide whether to exit with -1.
		errors = true;
		errorStream.println("\n" + msg);
		errorStream.flush();
	}

	public boolean hasErrors() {
		return errors;
	}

	private static void printUsageAfterErrors(final PrintStream out) {
		out.println("\nUsage: java -jar acme-sslpinning-tool-1.0.0.jar [options...]");
		out.println("\nRun with --help for all options and details");
		out.flush();
	}

	/**
	 * Main entry point of the tool.
	 * 
	 * @param args optional arguments can be passed to the tool
	 */
	public static void main(String args[]) {
		// This instance only holds the parsed options; the one built below does the connecting.
		final CertificateAndPinsExtractor certRetriever = new CertificateAndPinsExtractor(args);
		if (certRetriever.hasErrors()) {
			System.exit(-1);
		}

		try {
			CertificateAndPinsExtractor extractor = new CertificateAndPinsExtractor(certRetriever.flags.sslHost,
					certRetriever.flags.sslPort, certRetriever.flags.spkiPinAlgorithm);
			// The handshake fills certChain and pinMap, and the steps below read both.
			extractor.fetchCertsAndPrintPinHashes();

			// Must be set before the loop, because fetchCertificate reads this field.
			certFormat = certRetriever.flags.certFormat;
			for (X509Certificate cert : certChain) {
				fetchCertificate(cert);
			}
			System.out.println("\nSSL Certificates were successfully exported to the current directory --> "
					+ new File(".").getCanonicalPath() + "\n");
			ObjectMapper mapper = new ObjectMapper();
			String jsonInString = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(pinMap);
			// Written to the working directory, replacing any earlier file of that name.
			try (FileWriter file = new FileWriter("ssl_pins.json")) {
				file.write(jsonInString);
				file.flush();
			}
			System.out.println("SSL Pin hashes were successfully written to "
					+ new File(".").getCanonicalPath() + File.separator + "ssl_pins.json file.");
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(-1);
		}
	}

	private void fetchCertsAndPrintPinHashes() throws Exception {
		// create a custom SSLContext object that use your TrustManager

		SSLContext ctx = SSLContext.getInstance("TLS");
		// Null key managers and a null random source select the defaults, while the custom trust
		// manager receives the server chain.
		ctx.init(null, new TrustManager[] { new CustomSSLTrustManager() }, null);

		SSLSocketFactory factory = ctx.getSocketFactory();
		SSLSocket socket = (SSLSocket) factory.createSocket(hostname, hostPort);
		// A 10-second read timeout for the handshake; the connect itself happens inside
		// createSocket.
		socket.setSoTimeout(10000);
		// The handshake invokes checkServerTrusted, and the socket is closed right after because
		// only the chain is needed.
		socket.startHandshake();
		socket.close();
	}

	private static void fetchCertificate(X509Certificate certificate) throws IOException {
		// Lower-cased so that the switch cases match, for example "PEM" becomes "pem".
		String format = certFormat.toLowerCase();
		if (!format.equalsIgnoreCase("der") && !format.equalsIgnoreCase("pem")) {
			System.out.println("Invalid cert format provided - '" + format + "'. Defaulting to 'der'");
			format = "der";
		}

		String subjectDN = CertificateAndPinsExtractor.getCN(certificate);
		if (subjectDN == null) {
			subjectDN = certificate.getSubjectDN().getName();
		}

		String fileName = subjectDN.replaceAll("[^A-Za-z0-9]", "_").concat("." + format);
		File certFile = new File(fileName);

		try (FileOutputStream fos = new FileOutputStream(certFile);) {
			byte[] buf = certificate.getEncoded();
			switch (format) {
			case "der":
				fos.write(buf);
				break;
			case "pem":
				// Breaks the Base64 text into 64-character lines joined by '\n' with no separator
				// at the end, which is why a newline is written after the body.
				Base64.Encoder encoder = Base64.getMimeEncoder(64, new byte[] { '\n' });
				fos.write(BEGIN_CERT.getBytes(StandardCharsets.UTF_8));
				fos.write('\n');
				fos.write(encoder.encode(certificate.getEncoded()));
				fos.write('\n');
				fos.write(END_CERT.getBytes(StandardCharsets.UTF_8));
				fos.write('\n');
				break;
			default:
				break;
			}
		} catch (Exception e) {
			// Any failure, including an encoding error from getEncoded, reaches the caller as an
			// IOException.
			throw new IOException(e);
		}
	}

	/**
	 * getRdns lists RDNs starting from the rightmost one in the string, so with several CN entries
	 * the last one written is returned; returns null when there is no CN or the name does not
	 * parse.
	 */
	private static String getCN(X509Certificate cert) {
		try {
			String dn = cert.getSubjectX500Principal().toString();
			LdapName ldapDN = new LdapName(dn);
			for (Rdn rdn : ldapDN.getRdns()) {
				if (rdn.getType().equalsIgnoreCase("CN")) {
					return rdn.getValue().toString();
				}
			}
		} catch (InvalidNameException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * A TrustManager that accepts all SSL certificates that the host will
	 * present, effectively disabling certificate checking
	 */
	class CustomSSLTrustManager implements X509TrustManager {
		public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
			// do nothing
		}

		/**
		 * Runs during the handshake with the server's chain, and it records and pins every
		 * certificate before accepting.
		 */
		public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
			System.out.println("Fetching pins in order (leaf to root):");
			for (X509Certificate cert : certs) {
				certChain.add(cert);
				// The encoded public key is the DER SubjectPublicKeyInfo, which is what an SPKI
				// pin hashes.
				byte[] publicKey = cert.getPublicKey().getEncoded();

				md.update(publicKey, 0, publicKey.length);
				byte[] sha256Hash = md.digest();

				String subjectDN = getCN(cert);
				if (subjectDN == null) {
					subjectDN = cert.getSubjectDN().getName();
				}
				// A 32-byte SHA-256 hash encodes to 44 Base64 characters ending in one '='.
				String publicKeyHash = Base64.getEncoder().encodeToString(sha256Hash);
				System.out.println("\tCN: " + subjectDN + "\t Public Key: " + publicKeyHash);
				pinMap.put(subjectDN, publicKeyHash);
			}
		}

		public X509Certificate[] getAcceptedIssuers() {
			// An empty array means no issuers are named.
			return new X509Certificate[] {};
		}
	}

	/**
	 * The commands/flags to be passed to the tool.
	 */
	private static class Flags {

		private final CmdLineParser parser;

		/**
		 * Constructs the command flags
		 */
		Flags() {
			parser = new CmdLineParser(this);
		}

		public static class HelpOptionHandler extends BooleanOptionHandler {
			public HelpOptionHandler(CmdLineParser parser, OptionDef option, Setter<Boolean> setter) {
				super(parser, option, setter);
			}

			@Override
			public String printDefaultValue() {
				// Returning null keeps the usage text from showing a default value for --help.
				return null;
			}
		}

		@Option(name = "--help", aliases = { "-h" }, handler = HelpOptionHandler.class, usage = "Show the command line usage for an action", metaVar = "")
		private boolean displayHelp = false;

		@Option(name = "--ssl_host", usage = "The Host server to connect to", metaVar = "<host>")
		private String sslHost;

		@Option(name = "--ssl_port", usage = "The Host server port to connect to. Defaults to 443.", metaVar = "<port>")
		private Integer sslPort;

		@Option(name = "--spki_pin_alg", usage = "SPKI Pin Generation Algorithm. Only SHA-256 is supported currently.", metaVar = "<spki_pin_algorithm>")
		private String spkiPinAlgorithm;

		@Option(name = "--cert_format", usage = "Certificate format - DER (Binary) or PEM (Base 64). Defaults to DER.", metaVar = "<cert_format>")
		private String certFormat;

		private void parse(String[] argv) throws CmdLineException {
			// args4j throws CmdLineException for unknown options or bad values, such as a port
			// that is not a number.
			parser.parseArgument(argv);
		}

		private void printUsage(PrintStream out) {
			// Wraps the same stream so that the parser's option list follows the banner.
			Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
			out.println("\n***************************************************************************************************");
			out.println("\n                             Acme SSL Pinning Command Line Tool                                    ");
			out.println("\n                          Copyright (c) 2018 Acme Inc., All Rights Reserved");
			out.println("\n                                    Version 1.0.0");
			out.println("\n***************************************************************************************************");
			out.println("\nUsage: java -jar acme-sslpinning-tool-1.0.0.jar [options...]");
			out.println("\nOptions:");
			parser.printUsage(writer, null);
			out.flush();

		}
	}
}
