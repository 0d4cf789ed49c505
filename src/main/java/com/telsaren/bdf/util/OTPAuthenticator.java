/*
 * Authenticates a user against an HTTPS OTP endpoint by posting an HMAC-SHA512 code built from a
 * hex key and a counter, then keeps the returned token and session id and renews them on a timer.
 * The Builder sets identity, URIs and the directory of the key/counter file, and build() loads or
 * writes that file before returning. authenticate() ends any current session, reuses a stored
 * session file if it is still valid, and otherwise posts a fresh OTP, advances and saves the
 * counter, and schedules renewal at the expiry date. fetchLimaToken() needs a token and session id
 * from an earlier authentication. Most methods that change the session synchronize on the
 * instance, as does the timer-driven renewal.
 */
package com.telsaren.bdf.util;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OTPAuthenticator
{
	private static final Logger logger = LogManager.getLogger(OTPAuthenticator.class);

	private static final String OTPTokenHeader = "X-Fds-Auth-Token";
	private static final String SessionIdHeader = "X-Fds-FdsSessionId";
	private static final String OTPCookieHeader = "Set-Cookie";
	private static final String OTPRequestIdHeader = "X-DataDirect-Request-Key";

	private static final String OTPMacScheme = "HmacSHA512";

	/**
	 * Session lifetime used when the cookie's expiry can't be parsed, and the cap on the renewal
	 * back-off delay; 43199 seconds is one second under 12 hours.
	 */
	private static final int OTPSessionDurationSeconds = 43199;
	/**
	 * With the initial 300 seconds, failed renewals wait 450, then 675, then 1012 seconds (the
	 * long field truncates 1012.5), and so on up to the cap.
	 */
	private static final float RenewFailedBackOffMultiplier = 1.5f;
	private static final int InitialRenewFailedRetrySeconds = 300;
	/**
	 * With a value of 1, the retry loop in attemptAuthentication runs a single time.
	 */
	private static final int MaxAuthAttempts = 1;

	private static final JsonFactory jsonFactory = new JsonFactory();

	private Timer m_renewTimer = null;
	/**
	 * Set only after a successful authentication; renewSession returns at once while it is false,
	 * so endSession also stops pending renewals.
	 */
	private boolean m_active = false;
	/**
	 * Delay in seconds before the next renewal after a failed one.
	 */
	private long m_renewRetry;

	private String m_user;
	private String m_serial;
	private String m_key;
	private String m_keyId;
	/**
	 * The counter file holds the hex key on its first line and the decimal counter on its second;
	 * the session file holds the token, the session id and the expiry date, one per line.
	 */
	private Path m_counterFile;
	private Path m_sessionFile;
	private String m_session_id;
	private String m_otp_token;
	private Date m_otp_expire_date;

	private URI m_otpURI;
	private URI m_limaURI;
	private RenewFailedCallback m_onRenewFailed;
	/**
	 * Moving factor for the OTP, incremented only when the server answers 200 or 401.
	 */
	private long m_counter;

	public static Builder newBuilder(String username, String serial, String keyId)
	{
		return new Builder(username, serial, keyId);
	}

	private OTPAuthenticator() {}

	public synchronized void setOtpUri(URI otp)
	{
		if (otp == null)
		{
			m_otpURI = null;
			return;
		}

		try
		{
			// Force the "https" scheme, keeping the rest of the URI
			m_otpURI = new URI("https", otp.getRawSchemeSpecificPart(), otp.getRawFragment());
		}
		catch (URISyntaxException e)
		{
			logger.debug("Received unexpected OTP URI format: {}", otp.toString());
			m_otpURI = otp;
		}

	}

	/**
	 * Same scheme rewrite as setOtpUri, applied to the Lima endpoint.
	 */
	public synchronized void setLimaUri(URI lima)
	{
		if (lima == null)
		{
			m_limaURI = null;
			return;
		}

		try
		{
			// Force the "https" scheme, keeping the rest of the URI
			m_limaURI = new URI("https", lima.getRawSchemeSpecificPart(), lima.getRawFragment());
		}
		catch (URISyntaxException e)
		{
			logger.debug("Received unexpected Lima URI format: {}", lima.toString());
			m_limaURI = lima;
		}
	}

	/**
	 * The callback is called on the renewal timer's thread whenever a scheduled renewal fails.
	 */
	public void setOTPRenewFailureCallback(RenewFailedCallback callback)
	{
		m_onRenewFailed = callback;
	}

	/**
	 * Turns the exception into a boolean; after a failure the session has been cleared, so no
	 * token remains and no renewal is scheduled.
	 */
	public boolean authenticate()
	{
		try
		{
			attemptAuthentication();
		}
		catch (AuthenticationException ex)
		{
			logger.debug("Failed to authenticate with OTP: {}", ex.getMessage());
			return false;
		}

		return true;
	}

	/**
	 * Returns null when there is no URI, token or session id, when the status is not 200, or on an
	 * I/O error or interrupt; otherwise the raw response body is returned.
	 */
	public synchronized String fetchLimaToken()
	{
		if (m_limaURI == null || m_session_id == null || m_otp_token == null)
			return null;

		HttpClient client = HttpClient.newHttpClient();
		HttpRequest req = HttpRequest.newBuilder()
							.version(HttpClient.Version.HTTP_1_1)
							.timeout(Duration.ofSeconds(10))
							.uri(m_limaURI)
							.header(SessionIdHeader, m_session_id)
							.header(OTPTokenHeader, m_otp_token)
							.GET()
							.build();

		try
		{
			HttpResponse<String> resp = client.send(req, BodyHandlers.ofString());
			if (resp.statusCode() != 200)
			{
				logger.debug("Lima token request failed with status {}", resp.statusCode());
				return null;
			}

			return resp.body();
		}
		catch (IOException | InterruptedException e)
		{
			logger.debug("Unknown error occurred while fetching Lima token");
			return null;
		}
	}

	/**
	 * Cancelling the timer and clearing m_active means no renewal fires afterwards.
	 */
	public synchronized void endSession()
	{
		clearSession();
	}

	@Override
	public String toString()
	{
		return "OTPAuthenticator []";
	}

	/**
	 * The session is cleared first, so a failed attempt never leaves an old token in place.
	 */
	private synchronized void attemptAuthentication() throws AuthenticationException
	{
		endSession();

		if (m_otpURI == null)
		{
			logger.debug("URI for the OTP authentication server is null");
			throw new AuthenticationException("URI for the OTP authentication server is null");
		}

		// Thrown only if the loop body never runs.
		AuthenticationException exception = new AuthenticationException("Unknown error occurred during authentication");
		for (int i = 0; i < MaxAuthAttempts; ++i)
		{
			try
			{
				attemptOTPAuth();
				m_active = true;
				return;
			}
			catch (AuthenticationException ex)
			{
				exception = ex;

				logger.trace("OTP authentication attempt #{} has failed with error {}",
						Integer.toString(i),
						exception.getMessage());
			}
		}

		logger.debug("Authentication has failed {} times - {}",
				Integer.valueOf(MaxAuthAttempts),
				exception.getMessage());
		throw exception;
	}

	/**
	 * The fields are set only after both lines parse, so on failure they keep the values the
	 * Builder gave. A missing file, fewer than two lines or a non-numeric counter all become
	 * IOException.
	 */
	private void readCounterFile() throws IOException
	{
		// Read key/counter file
		try
		{
			List<String> lines = Files.readAllLines(m_counterFile, Charset.defaultCharset());

			if (lines.size() < 2)
				throw new IllegalArgumentException("Counter file is in unexpected format. The file does not contain 2 lines");

			long counter = Long.valueOf(lines.get(1).trim());

			m_key = lines.get(0).trim();
			m_counter = counter;
		}
		catch (Exception ex)
		{
			logger.debug("Unable to read to key/counter file - {}", ex.getMessage());
			throw new IOException("Unable to read the key/counter file - " + ex.getMessage());
		}
	}

	/**
	 * Overwrites the whole file with the current key and counter.
	 */
	private void writeCounterFile()
	{
		// Store key/counter back to file (failure is not fatal)
		try
		{
			Files.write(m_counterFile,
					Arrays.asList(m_key, Long.toString(m_counter)),
					Charset.defaultCharset());
		}
		catch (Exception ex)
		{
			logger.warn ("Unable to write to key/counter file - {}", ex.getMessage());
		}
	}

	/**
	 * Uses the same date pattern that parseDate reads back in isSessionFileValid.
	 */
	private void writeSessionFile()
	{
		try
		{
			String date = getDateString(m_otp_expire_date);
			Files.write(m_sessionFile, Arrays.asList(m_otp_token, m_session_id, date),
						Charset.defaultCharset());
		}
		catch(Exception ex)
		{
			logger.warn("Unable to write to session file - {}", ex.getMessage());
		}
	}

	/**
	 * Deleting the session file makes the next authentication send a fresh OTP with this key and
	 * counter instead of reusing a stored session.
	 */
	private void overrideKeyCounter() throws IOException
	{
		writeCounterFile();

		if (Files.exists(m_sessionFile))
		   Files.delete(m_sessionFile);
	}

	/**
	 * Valid means three lines, a non-empty token and session id, and a parseable expiry still in
	 * the future. Only then are the fields loaded; a read error counts as invalid.
	 */
	private boolean isSessionFileValid()
	{
		List<String> lines = null;
		try
		{
			if (Files.notExists(m_sessionFile))
				return false;

			lines = Files.readAllLines(m_sessionFile, Charset.defaultCharset());
		}
		catch (Exception ex)
		{
			logger.debug("Unable to read session file - {}", ex.getMessage());
		}

		if (lines == null || lines.size() < 3)
			return false;

		String token = lines.get(0).trim();
		String sessionId = lines.get(1).trim();
		String dateString = lines.get(2).trim();
		Date expire = parseDate(dateString);

		if (token.isEmpty() || sessionId.isEmpty() || expire == null
				|| expire.before(new Date()))
		{
			logger.debug("Session file is invalid");
			return false;
		}

		logger.trace("Found valid session file with expiration of {}", dateString);
		m_otp_token = token;
		m_session_id = sessionId;
		m_otp_expire_date = expire;
		return true;
	}

	private void attemptOTPAuth() throws AuthenticationException
	{
		// A reused session sends no request and leaves the counter unchanged; renewal is set for
		// the stored expiry.
		if (isSessionFileValid())
		{
			scheduleSessionRenew();
			return;
		}

		try
		{
			String otp = generateOTP();
			if (otp == null)
				throw new AuthenticationException("OTP is null");

			// Builds the body {"username":…,"serial":…,"otp":…,"keyId":…} as UTF-8 bytes.
			ByteArrayOutputStream jsonStream = new ByteArrayOutputStream();
			JsonGenerator json = jsonFactory.createGenerator(jsonStream, JsonEncoding.UTF8);
			json.writeStartObject();
			json.writeStringField("username", m_user);
			json.writeStringField("serial", m_serial);
			json.writeStringField("otp", otp);
			json.writeStringField("keyId", m_keyId);
			json.writeEndObject();
			json.close();

			HttpClient client = HttpClient.newHttpClient();
			HttpRequest req = HttpRequest.newBuilder()
								.version(HttpClient.Version.HTTP_1_1)
								.timeout(Duration.ofSeconds(10))
								.uri(m_otpURI)
								.header("Content-Type", "application/json")
								.POST(BodyPublishers.ofByteArray(jsonStream.toByteArray()))
								.build();

			// Send request. If this fails an exception will be thrown and m_counter will not increase
			HttpResponse<String> resp = client.send(req, BodyHandlers.ofString());
			// Any other status throws before the counter moves, so the same counter is used on the
			// next attempt.
			if (resp.statusCode() != 200 && resp.statusCode() != 401)
			{
				throw new AuthenticationException("OTP authentication request failed with status "
													+ Integer.toString(resp.statusCode()));
			}

			m_counter ++;
			// Store key/counter back to file (failure is not fatal)
			writeCounterFile();

			// Both 200 OK and 401 Unauthorized advance the counter; 401 means authentication was rejected
			if (resp.statusCode() == 401)
			{
				Optional<String> reqKey = resp.headers().firstValue(OTPRequestIdHeader);
				throw new AuthenticationException(
						"OTP authentication request returned unauthorized with request key "
								+ (reqKey.isPresent() ? reqKey.get() : "N/A"));
			}

			// 200 OK on OTP authentication request means the request has been successful
			Optional<String> otpToken = resp.headers().firstValue(OTPTokenHeader);
			Optional<String> otpCookie = resp.headers().firstValue(OTPCookieHeader);
			// Both the token header and the cookie header are required to set up a session.
			if (otpToken.isEmpty() || otpCookie.isEmpty())
			{
				throw new AuthenticationException("OTP authentication response is missing authentication information");
			}

			m_otp_token = otpToken.get();
			m_session_id = extractCookie(otpCookie.get(), "FdsSessionId");

			// Renewal is set for the cookie's Expires value, or for 43199 seconds from now when it
			// is absent or can't be parsed.
			renewSessionOnExpiration(extractCookie(otpCookie.get(), "Expires"));
			writeSessionFile();
		}
		catch (IOException | InterruptedException e)
			{ throw new AuthenticationException("OTP authentication attempt failed due to unknown error"); }
	}

	/**
	 * Returns the text after "name=" up to the next semicolon or the end of the string, so "a=1;
	 * FdsSessionId=xyz; Path=/" gives "xyz", and a missing name gives null.
	 */
	private String extractCookie(String cookies, String name)
	{
		String cookieStr = name + "=";
		int start = cookies.indexOf(cookieStr);
		if (start == -1)
			return null;

		start += cookieStr.length();
		int end = cookies.indexOf(";", start);
		if (end == -1)
			end = cookies.length();

		return cookies.substring(start, end);
	}

	/**
	 * The counter is written as 8 big-endian bytes (counter 5 becomes seven zero bytes followed by
	 * 05) and signed with the hex-decoded key. The 64-byte MAC is returned as text via
	 * BinaryConverter.toHex. A bad key or a missing algorithm returns null, which attemptOTPAuth
	 * turns into an exception.
	 */
	private String generateOTP()
	{
		ByteBuffer bb = ByteBuffer.allocate(8);
		bb.order(ByteOrder.BIG_ENDIAN);
		bb.putLong(m_counter);

		try
		{
			Mac otpMac = Mac.getInstance(OTPMacScheme);
			// HmacSHA512 is defined for byte arrays so we need to convert the string (that is expected to be a hex representation)
			byte[] key = BinaryConverter.fromHex(m_key);
			otpMac.init(new SecretKeySpec(key, OTPMacScheme));
			byte[] otpBytes = otpMac.doFinal(bb.array());
			String otp = BinaryConverter.toHex(otpBytes);

			return otp;
		}
		catch (InvalidKeyException | NoSuchAlgorithmException e)
		{
			logger.debug("Error generating OTP - {}", e.getMessage());
			return null;
		}
	}

	/**
	 * Also resets the back-off delay to 300 seconds, so each new session starts its retries from
	 * the beginning.
	 */
	private void clearSession()
	{
		if (m_renewTimer != null)
			m_renewTimer.cancel();

		m_session_id = null;
		m_otp_token = null;
		m_otp_expire_date = null;
		m_renewTimer = null;
		m_active = false;
		m_renewRetry = InitialRenewFailedRetrySeconds;
	}

	/**
	 * Runs on the timer thread. A success resets the delay to 300 seconds and schedules the next
	 * renewal at the new expiry. A failure sets the expiry to now plus the grown delay (300
	 * becomes 450) and schedules a retry at that time.
	 */
	private synchronized void renewSession()
	{
		if (!m_active)
			return;

		long renewRetry = m_renewRetry;
		try
			{ attemptAuthentication(); m_renewRetry = InitialRenewFailedRetrySeconds; }
		catch (AuthenticationException ex)
		{
			// The failed attempt ended the session, clearing m_active and the retry delay. The
			// session stays active for the retry, and the delay grows from the one before.
			m_active = true;
			m_renewRetry = renewRetry;
			m_renewRetry *= RenewFailedBackOffMultiplier;
			if (m_renewRetry > OTPSessionDurationSeconds)
				m_renewRetry = OTPSessionDurationSeconds;

			// m_renewRetry is a long, so the millisecond product is computed in long arithmetic.
			m_otp_expire_date = new Date(new Date().getTime() + 1000 * m_renewRetry);
			scheduleSessionRenew();
			if (m_onRenewFailed != null)
				m_onRenewFailed.onRenewFailed("Failed to renew otp authentication " + ex.getMessage());
			return;
		}

		logger.trace("OTP session has been renewed");
	}

	private void renewSessionOnExpiration(String expiration)
	{
		Date expirationDate = parseDate(expiration);
		if (expirationDate == null)
			expirationDate = new Date(new Date().getTime() + 1000 * OTPSessionDurationSeconds);

		logger.trace("Session will expire at {}", getDateString(expirationDate));
		m_otp_expire_date = expirationDate;
		scheduleSessionRenew();
	}

	/**
	 * Each call cancels the old timer and starts a new one-shot Timer thread; java.util.Timer runs
	 * a task whose date is already past immediately.
	 */
	private void scheduleSessionRenew()
	{
		if (m_renewTimer != null)
			m_renewTimer.cancel();

		m_renewTimer = new Timer("OTPRenew");
		m_renewTimer.schedule(new RenewSessionTask(), m_otp_expire_date);
	}

	/**
	 * Returns null for null input or text that doesn't match the cookie-style pattern.
	 */
	private Date parseDate(String dateString)
	{
		Date parsed = null;
		if (dateString == null)
			return parsed;

		// A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe.
		SimpleDateFormat parser = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss Z", Locale.US);
		try
		{
			parsed = parser.parse(dateString);
		}
		catch (ParseException e)
		{
			logger.debug("Failed to parse OTP session expiration date, error {}", e.getMessage());
		}

		return parsed;
	}

	private String getDateString(Date date)
	{
		SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss Z", Locale.US);
		return formatter.format(date);
	}

	@FunctionalInterface
	public interface RenewFailedCallback
	{
		void onRenewFailed(String message);
	}

	private class AuthenticationException extends Exception
	{
		private static final long serialVersionUID = 1L;

		public AuthenticationException(String message)
		{
			super(message);
		}
	}

	/**
	 * Fires once at the scheduled expiry; renewSession schedules any next run itself.
	 */
	private class RenewSessionTask extends TimerTask
	{

		@Override
		public void run()
		{
			renewSession();
		}

	}

	/**
	 * Collects settings for build(); user, serial and keyId are required and are checked in the
	 * constructor.
	 */
	public static class Builder
	{
		private String m_user;
		private String m_serial;
		private String m_key;
		private String m_keyId;
		private String m_counterPath;
		private URI m_otp;
		private URI m_lima;
		private RenewFailedCallback m_renewFailedCallback;
		private long m_counter;
		private boolean m_overwriteCounterFile;

		public Builder(String user, String serial, String keyId)
		{			
			m_user = Objects.requireNonNull(user, "User can't be null");
			m_serial = Objects.requireNonNull(serial, "Serial can't be null");
			m_keyId = Objects.requireNonNull(keyId, "Device can't be null");

			m_overwriteCounterFile = false;
			// An empty directory makes Path.of resolve the files relative to the working
			// directory, e.g. "k1.data".
			m_counterPath = "";
		}

		/**
		 * Three cases: with overwrite set, the given key and counter are written and the session
		 * file is deleted; with a key but no overwrite, the file is read and the given values are
		 * written if it can't be read; with no key, the file must be readable or IOException is
		 * thrown.
		 */
		public OTPAuthenticator build() throws IOException
		{
			OTPAuthenticator otpAuth = new OTPAuthenticator();
			otpAuth.m_user = m_user;
			otpAuth.m_serial = m_serial;
			otpAuth.m_keyId = m_keyId;
			// A path "/var/otp" with keyId "k1" gives "/var/otp/k1.data" and
			// "/var/otp/k1-Session.data".
			otpAuth.m_counterFile = Path.of(m_counterPath, otpAuth.m_keyId + ".data");
			otpAuth.m_sessionFile = Path.of(m_counterPath, otpAuth.m_keyId + "-Session.data");
			otpAuth.m_renewRetry = InitialRenewFailedRetrySeconds;

			otpAuth.setOtpUri(m_otp);
			otpAuth.setLimaUri(m_lima);
			otpAuth.m_onRenewFailed = m_renewFailedCallback;
			otpAuth.m_key = m_key;
			otpAuth.m_counter = m_counter;

			if (m_overwriteCounterFile)
				otpAuth.overrideKeyCounter();
			else
			{
				if (m_key != null)
				{
					try
						{ otpAuth.readCounterFile(); }
					catch (IOException ex)
						{ otpAuth.overrideKeyCounter(); }
				}
				else
					otpAuth.readCounterFile();
			}
			return otpAuth;
		}

		public Builder counterFilepath(String path)
		{
			m_counterPath = Objects.requireNonNull(path, "Path for the counter file can't be null");
			return this;
		}

		public Builder otpURI(URI otp)
		{
			m_otp = otp;
			return this;
		}

		public Builder limaURI(URI lima)
		{
			m_lima = lima;
			return this;
		}

		/**
		 * overwrite makes build() write these values over any existing file instead of reading it.
		 */
		public Builder keyCounter(String key, long counter, boolean overwrite)
		{
			m_key = Objects.requireNonNull(key, "Key on key/counter can't be null");
			m_counter = counter;
			m_overwriteCounterFile = overwrite;
			return this;
		}

		public Builder onRenewFailed(RenewFailedCallback cb)
		{
			m_renewFailedCallback = cb;
			return this;
		}

	}
}
