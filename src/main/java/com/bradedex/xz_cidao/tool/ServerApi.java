/*
 * Holds the app's server endpoint constants and the HTTP calls used to register accounts, send
 * feedback and post form data. Every URL constant is passed through AppPreferences.toHostUrl when
 * the class loads. Registration and feedback build a signed name/value list, send it with
 * postNameValues, and read a small XML reply whose /ans/stat is succ on success. Failures are
 * recorded through NetworkUtils error state. postFormWithCookies is a separate retrying client
 * built on HttpURLConnection. It can alternate between the primary and secondary sync host and
 * records which host answered through AppPreferences.setLastSyncHostType.
 */
package com.bradedex.xz_cidao.tool;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Xml;
import android.view.Display;

import com.bradedex.voltmemomobile.tool.FileDownloader;
import com.bradedex.voltmemomobile.tool.NetworkUtils;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;


public class ServerApi {
	public static final String todayTopicUrl = AppPreferences.toHostUrl("http://203.0.113.10/zzsync/public/today_json_topic.txt");
	
	public static final String partnerLessonJsonUrl = AppPreferences.toHostUrl("http://203.0.113.10/zzsync/public/partner_lesson_json.txt");
	
	public static final String shareLinkUrl = AppPreferences.toHostUrl("http://203.0.113.10/zzsync/redir.php?g=shareLink");
	
	public static final String updateInfoUrl = AppPreferences.toHostUrl("http://203.0.113.10/zzsync/public/get_update_info.php?msg=checkUpdate");
	
	public static final String downloadBaseUrl = AppPreferences.toHostUrl("http://download.app.example/");
	
	public static final String pushBaseUrl = AppPreferences.toHostUrl("http://download.app.example/zuizui/push/");
	
	public static final String questBaseUrl = AppPreferences.toHostUrl("http://download.app.example/zuizui/quest/");
	
	public static final String matchTalkUrl = AppPreferences.toHostUrl("http://download.app.example/zuizui/quest/dailyQuest/matchTalk/");
	
	public static final String classQuestionDataUrl = AppPreferences.toHostUrl("http://download.app.example/zuizui/quest/class-quest/question-data/");
	
	public static final String zzliveUrl = AppPreferences.toHostUrl("http://203.0.113.10/zzsync/zuizui/zzlive/");
	
	/**
	 * Both timeouts are in milliseconds.
	 */
	public static final int connectTimeout = 10000;
	
	public static final int readTimeout = 10000;
	
	public static final String appKey = "189898";
	
	public static final String saleMethodUrl = AppPreferences.toHostUrl("http://image.app.example/zuizui/app/sale/method/");

	public static final String agreementUrl = AppPreferences.toHostUrl("http://www.site.example/agreement.html");

	public static final String privacyUrl = AppPreferences.toHostUrl("http://www.site.example/privacy.html");

	public static final String newUserGuideDataUrl = AppPreferences.toHostUrl("http://download.app.example/good_data/zzvdata/event/new_user_guide/fifty_v1/encode/038a25c528a87d166ddee4d9976c1e15.dat");

	public static final String qaUrl = AppPreferences.toHostUrl("http://www.site.example/qa.html");

	public static final String erweiShareUrlTemplate = AppPreferences.toHostUrl("http://sync.app.example/redir.php?g=erweiAppDownload&s={share_tag}&channel={channel}&user_id={user_id}");

	public static final String wxpayGoldNotifyUrl = AppPreferences.toHostUrl("http://203.0.113.10/zzsync/wxpay/wxpay_gold_notify.php");

	public static final String wxpayPartnerNotifyUrl = AppPreferences.toHostUrl("http://203.0.113.10/zzsync/wxpay/wxpay_partner_notify.php");

	public static final String wxpayClassNotifyUrl = AppPreferences.toHostUrl("http://203.0.113.10/zzsync/wxpay/wxpay_class_notify.php");

	public static final String voiceBaseUrl = AppPreferences.toHostUrl("http://voice.app.example/");

	public static final String backupSyncBaseUrl = AppPreferences.toHostUrl("http://203.0.113.20/zzsync/");

	public static final String serverRootUrl = AppPreferences.toHostUrl("http://203.0.113.10/");

	public static final String syncBaseUrl = AppPreferences.toHostUrl("http://203.0.113.10/zzsync/");

	public static final String slbSyncBaseUrl = AppPreferences.toHostUrl("http://slb.app.example/zzsync/");

	public static final String serveBaseUrl = AppPreferences.toHostUrl("http://serve.app.example/");

	public static final String socialBaseUrl = AppPreferences.toHostUrl("http://download.app.example/zzsocialbase/");

	public static final String downloadRootUrl = AppPreferences.toHostUrl("http://download.app.example/");

	public static final String socialOssUrl = AppPreferences.toHostUrl("http://oss.app.example/zzsocialbase/");

	/**
	 * Empty constant; the registration methods take their channel from AnalyticsReporter.channel
	 * instead.
	 */
	public static final String channel = "";

	public static final String buildInfo = "logic release tail 23/06/14 17:07:11";

	public static final String backupSyncUrl = AppPreferences.toHostUrl("http://203.0.113.20/zzsync/");

	public static final String zuizuiUrl = AppPreferences.toHostUrl("http://203.0.113.10/zzsync/zuizui/");

	public static final String publicBaseUrl = AppPreferences.toHostUrl("http://203.0.113.10/zzsync/public/");

	public static final String publicBackupUrl = AppPreferences.toHostUrl("http://203.0.113.20/zzsync/public/");

	public static final String androidUrl = AppPreferences.toHostUrl("http://203.0.113.20/zzsync/android/");

	public static final String socialBackupUrl = AppPreferences.toHostUrl("http://203.0.113.20/zzsync/social/");

	public static final String quizQuestionsOssUrl = AppPreferences.toHostUrl("http://oss.app.example/zzsocialbase/quiz_question/questions/");

	public static final String mystatUrl = AppPreferences.toHostUrl("http://203.0.113.10/zzsync/mystat/");

	public static final String statLogUrl = AppPreferences.toHostUrl("http://203.0.113.10/zzsync/public/stat_log.php");

	public static final String commUrl = AppPreferences.toHostUrl("http://203.0.113.10/comm/");

	public static final String commContentUrl = AppPreferences.toHostUrl("http://203.0.113.10/comm/content/");
	public static final String alipayNotifyUrl = AppPreferences.toHostUrl("http://203.0.113.10/zzsync/pay/zzalipay_notify.php");
	public static final String alipayGoldNotifyUrl = AppPreferences.toHostUrl("http://203.0.113.10/zzsync/pay/zzalipay_gold_notify.php");
	public static final String alipayPartnerNotifyUrl = AppPreferences.toHostUrl("http://203.0.113.10/zzsync/pay/zzalipay_partner_notify.php");
	public static final String alipayClassNotifyUrl = AppPreferences.toHostUrl("http://203.0.113.10/zzsync/pay/zzalipay_class_notify.php");
	public static final String wxpayNotifyUrl = AppPreferences.toHostUrl("http://203.0.113.10/zzsync/wxpay/wxpay_notify.php");

	/**
	 * Registers a sync account and returns true only when the XML reply has /ans/stat equal to
	 * succ. The request goes to the primary sync host first and is sent once to the secondary host
	 * if that fails; false comes back if both fail or the reply is not a success.
	 */
	public static boolean registerAccount(String email, String password, String username) {
		String channelStr = AnalyticsReporter.channel;
		String mkey = AppPreferences.getIdentifyMkey();
		String version = AppPreferences.getAppVersionName();
		String nbtype = "jpn";
		List<NameValuePair> nvps = new ArrayList(8);
		// The signature hashes the raw, unencoded values in this fixed order, which differs from
		// the order the fields are added below; changing the order or the set of hashed values
		// changes the sign the request carries.
		String sign = AppUtils.md5(email + username + password + version + mkey + nbtype);
		nvps.add(new BasicNameValuePair("cmd", "app_register_sync_account"));
		// Every value except cmd and sign goes through FileDownloader.encode; UrlEncodedFormEntity
		// in postNameValues then form-encodes whatever that returns.
		nvps.add(new BasicNameValuePair("email", FileDownloader.encode(email)));
		nvps.add(new BasicNameValuePair("username", FileDownloader.encode(username)));
		nvps.add(new BasicNameValuePair("password", FileDownloader.encode(password)));
		nvps.add(new BasicNameValuePair("mkey", FileDownloader.encode(mkey)));
		nvps.add(new BasicNameValuePair("version", FileDownloader.encode(version)));
		nvps.add(new BasicNameValuePair("nbtype", FileDownloader.encode(nbtype)));
		nvps.add(new BasicNameValuePair("channel", FileDownloader.encode(channelStr)));
		nvps.add(new BasicNameValuePair("sign", sign));

		// A null from postNameValues means an I/O error, an HTTP status of 400 or more, or no
		// body; only then is the secondary host tried.
		String responseText = postNameValues(nvps, AppPreferences.getZuizuiServerUrl(true));
		if (responseText == null) {
			responseText = postNameValues(nvps, AppPreferences.getZuizuiServerUrl(false));
			if (responseText != null) {
				// Records the other of the two host types: 1 % 2 + 1 = 2 and 2 % 2 + 1 = 1.
				AppPreferences.setLastSyncHostType(AppPreferences.getSyncHostType() % 2 + 1);
			}
		}
		if (responseText == null) {
			return false;
		}
		boolean b = false;
		try {
			StringReader sr = new StringReader(responseText);
			InputSource is = new InputSource(sr);
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
			XPathFactory factory = XPathFactory.newInstance();
			XPath xPath = factory.newXPath();

			// XPath.evaluate returns an empty string when /ans/stat is absent, so such a reply
			// falls through to the failure branch.
			String stat = xPath.evaluate("/ans/stat", doc);
			if (stat.equals("succ")) {
				return true;
			}
			String message = xPath.evaluate("/ans/msg", doc);
			String statuscode = xPath.evaluate("/ans/code", doc);
			// A missing or non-numeric /ans/code makes parseInt throw; the catch below then
			// records the error with code 33 instead.
			NetworkUtils.setError("Get share fail: " + message, Integer.parseInt(statuscode));
			return false;
		} catch (Exception exception) {
			exception.printStackTrace();
			NetworkUtils.setError("Decipher xml error: " + exception.getMessage(), 33);
		}
		// Reached only after an exception, with b still false.
		return b;
	}

	/**
	 * Posts postData as a URL-encoded form in up to four attempts, pausing 2.5 s before each
	 * retry, and returns the response body or null. cookies is a one-element in/out holder: a
	 * non-null cookies[0] is sent as the Cookie header, and a null one is filled from the
	 * response's Set-Cookie headers so the caller can send it on later calls.
	 */
	public static String postFormWithCookies(Map<String, String> postData, String[] cookies, String url) {
		String result = null;

		// Host alternation applies only when the caller passes the primary zuizui URL exactly as
		// toHostUrl maps it; any other URL is used unchanged on every attempt.
		boolean useFallback = url.equals(AppPreferences.toHostUrl("http://203.0.113.10/zzsync/zuizui/"));
		int errCount = 0;
		int retry;
		// retry counts attempts and errCount counts IOException failures; they advance together
		// because every other outcome leaves the method from inside the loop.
		for (retry = 0; retry < 4; retry++) {
			InputStream is = null;
			OutputStream os = null;
			HttpURLConnection urlConnection = null;
			if (retry != 0) {
				try {
					// An interrupt during the pause abandons the request and returns null.
					Thread.sleep(2500L);
				} catch (InterruptedException e) {
					e.printStackTrace();
					return null;
				}
			}
			try {
				StringBuilder content = new StringBuilder();
				StringBuilder params = new StringBuilder();
				if ((postData != null) && (!postData.isEmpty())) {
					Iterator entryIterator = postData.entrySet().iterator();
					while (entryIterator.hasNext()) {
						Map.Entry<String, String> entry = (Map.Entry) entryIterator.next();
						// Keys are appended unencoded and only values go through URLEncoder; for
						// entries cmd=login and id=7 the body is cmd=login&id=7, in map iteration
						// order.
						content.append((String) entry.getKey()).append('=');
						content.append(URLEncoder.encode((String) entry.getValue(), "UTF-8"));
						content.append('&');

						// The cmd entry is also copied into the query string, so the request URL
						// becomes url?cmd=login.
						if ("cmd".equals(entry.getKey())) {
							params.append('?').append((String) entry.getKey()).append('=');
							params.append(URLEncoder.encode((String) entry.getValue(), "UTF-8"));
						}

					}
					// Drops the trailing '&' left by the loop; it runs only when at least one
					// entry was added, so an empty body is never trimmed.
					content.deleteCharAt(content.length() - 1);
				}
				// Content-Length below is taken from this array, so it matches exactly the bytes
				// written.
				byte[] bytes = content.toString().getBytes();

				// Alternate between the primary and secondary sync host on failed attempts
				if (useFallback) {
					// errCount 0 and 2 pick the primary host and 1 and 3 the secondary, so each
					// IOException switches host for the next attempt.
					if ((errCount == 0) || (errCount == 2)) {
						url = AppPreferences.getZuizuiServerUrl(true);
					} else {
						url = AppPreferences.getZuizuiServerUrl(false);
					}
				}

				urlConnection = HttpUtils.openConnection(url + params.toString());

				// Each I/O failure adds half the 10 s base: errCount 0, 1, 2, 3 give 10000, 15000,
				// 20000 and 25000 ms for both connect and read.
				int timeout = (int) ((errCount * 0.5D + 1.0D) * 10000);
				urlConnection.setConnectTimeout(timeout);
				urlConnection.setReadTimeout(timeout);

				urlConnection.setRequestMethod("POST");
				urlConnection.setDoOutput(true);
				urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				urlConnection.setRequestProperty("Content-Length", String.valueOf(bytes.length));
				urlConnection.setRequestProperty("User-agent", AppPreferences.getUserAgent());
				// cookies must be a non-null array with at least one element; cookies[0] is read
				// here and may be written below.
				if (cookies[0] != null) {
					urlConnection.setRequestProperty("Cookie", cookies[0]);
				}

				os = urlConnection.getOutputStream();
				os.write(bytes);

				// getHeaderFields completes the request and reads the reply headers. Only the
				// name=value part before the first ';' of each Set-Cookie value is kept, so "a=1;
				// Path=/" and "b=2; HttpOnly" become "a=1; b=2".
				if (cookies[0] == null) {
					Map<String, List<String>> responseHeaders = urlConnection.getHeaderFields();
					Iterator headerIterator = responseHeaders.keySet().iterator();
					while (headerIterator.hasNext()) {
						String headerKey = (String) headerIterator.next();
						if (headerKey != null) {
							if (headerKey.equalsIgnoreCase("Set-Cookie")) {
								List<String> headerValues = (List) responseHeaders.get(headerKey);
								StringBuilder cookieLine = new StringBuilder();
								Iterator valueIterator = headerValues.iterator();
								while (valueIterator.hasNext()) {
									String cookie = (String) valueIterator.next();
									if (cookieLine.length() > 0) {
										cookieLine.append("; ");
									}
									cookieLine.append(cookie.split(";", 2)[0]);
								}
								cookies[0] = cookieLine.toString();
								// Only the first header key matching Set-Cookie case-insensitively
								// is used.
								break;
							}
						}
					}
				}

				is = urlConnection.getInputStream();

				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader in = new BufferedReader(isr);
				String postLog = "";
				// Lines are joined with no separator, so a multi-line reply comes back as a single
				// line.
				for (String lineStr = ""; (lineStr = in.readLine()) != null; ) {
					postLog = postLog + lineStr;
				}
				in.close();

				// Records which host answered: 1 when the URL of this attempt was the primary
				// zuizui URL, otherwise 2.
				if (useFallback) {
					int syncHostType = 2;
					if (url.equals(AppPreferences.toHostUrl("http://203.0.113.10/zzsync/zuizui/"))) {
						syncHostType = 1;
					}
					AppPreferences.setLastSyncHostType(syncHostType);
				}
				return postLog;

			} catch (UnsupportedEncodingException | MalformedURLException | ProtocolException
					| URISyntaxException requestException) {
				// These failures come from building the request rather than from the network; they
				// return null at once without further attempts.
				requestException.printStackTrace();
				return null;
			} catch (IOException ioException) {
				NetworkUtils.logError(ioException.getLocalizedMessage());
				ioException.printStackTrace();
				// Only I/O failures count toward host switching and the longer timeout.
				errCount += 1;
			} finally {
				// Streams and the connection are released after every attempt, including the
				// successful return above.
				try {
					if (os != null) {
						os.close();
					}
					if (is != null) {
						is.close();
					}
				} catch (IOException closeException) {
				}
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
		}
		// Reached only after four I/O failures, with result still null.
		return result;
	}

	/**
	 * Sends a feedback report and returns a status: 20 if the XML could not be built, 200 if the
	 * post got no reply, 220 if the reply could not be parsed, otherwise the code the server
	 * returned, with 0 for success.
	 */
	public static int sendFeedback(String email, String content) {
		int resultCode = 20;
		String locale = AppPreferences.getSystemLanguage();
		String os = AppPreferences.getOsVersion();
		String user_id = String.valueOf(analytics.SyncManagerHolder.getInstance().getUserId());
		String lastNotebook = AppPreferences.getLastNotebookName();
		// Usable space on the primary external directory in whole MiB: 3221225472 bytes / 1048576
		// = 3072, sent as "3072M".
		String avail = String.format("%dM", new Object[]{Integer.valueOf((int) (AppUtils.getPrimaryExternalDir().getUsableSpace() / 1048576L))});

		int android_sdk = Build.VERSION.SDK_INT;

		// The current activity must be available; its window manager and resources supply every
		// screen figure below.
		Context context = CiDaoApplication.getCurrentActivity();
		String screen = AppUtils.getScreenSizeName(context)
				+ ", "
				+ AppUtils.getDensityLabel(context);
		DisplayMetrics mDisplayMetrics = new DisplayMetrics();
		Display mDisplay = CiDaoApplication.getCurrentActivity().getWindowManager().getDefaultDisplay();
		mDisplay.getMetrics(mDisplayMetrics);

		float density = context.getResources().getDisplayMetrics().density;
		// Pixel sizes divided by density give sizes in dp; 1080 x 2400 px at density 3.0 gives 360
		// x 800.
		float dHeight = mDisplayMetrics.heightPixels / density;
		float dWidth = mDisplayMetrics.widthPixels / density;
		String widthString = context.getResources().getString(R.string.screen_string);
		Point size = new Point();
		mDisplay.getSize(size);
		// Combines the size class and density label, the dp size in five-column fields, a resource
		// string, and the pixel size from getSize.
		String dimenString = String.format("%s, (%5.0f X %5.0f) %s (%d x %d)", new Object[]{screen, Float.valueOf(dWidth), Float.valueOf(dHeight), widthString, Integer.valueOf(size.x), Integer.valueOf(size.y)});

		String radioVersion = "No-getRadioVersion";
		// Build.getRadioVersion is absent on older platform levels; the NoSuchMethodError is
		// swallowed and the placeholder text is kept.
		try {
			radioVersion = Build.getRadioVersion();
		} catch (NoSuchMethodError e) {
		}
		// os is reused for the whole device summary: OS version, radio, model, CPU info, free
		// space and SDK level, comma-separated.
		os = os + ", " + radioVersion + ", " + Build.MODEL + ", " + AppUtils.readCpuInfo() + ", " + avail + ", " + android_sdk;

		String channelStr = AnalyticsReporter.channel;
		// timeString holds the last error code as decimal text and ends noteMsg.
		String timeString = String.format("%d", new Object[]{Integer.valueOf(NetworkUtils.getLastErrorCode())});
		String noteMsg = channelStr + ";" + lastNotebook + "; " + AppUtils.formatErrorMessage(NetworkUtils.getLastErrorCode(), "") + ";" + NetworkUtils.getLastErrorMessage() + ";" + timeString;
		String version = AppPreferences.getAppVersionName() + "-" + AppPreferences.getAppVersionCode();

		String appSignature = AppUtils.getAppSignature(context);

		// The report is one comment element with a version attribute and one child per field;
		// setOutput, the tags and endDocument must run in this order.
		XmlSerializer mSerializer = Xml.newSerializer();
		ByteArrayOutputStream mOutputStream = new ByteArrayOutputStream();

		String commnetXml;
		try {
			mSerializer.setOutput(mOutputStream, "utf-8");
			mSerializer.startTag("", "comment");
			mSerializer.attribute("", "version", version);
			mSerializer.startTag("", "content");
			mSerializer.text(content);
			mSerializer.endTag("", "content");
			mSerializer.startTag("", "email");
			mSerializer.text(email);
			mSerializer.endTag("", "email");
			mSerializer.startTag("", "locale");
			mSerializer.text(locale);
			mSerializer.endTag("", "locale");
			mSerializer.startTag("", "os");
			mSerializer.text(os);
			mSerializer.endTag("", "os");
			mSerializer.startTag("", "user_id");
			mSerializer.text(user_id);
			mSerializer.endTag("", "user_id");
			mSerializer.startTag("", "screen");
			mSerializer.text(dimenString);
			mSerializer.endTag("", "screen");
			mSerializer.startTag("", "last_infos");
			mSerializer.text(noteMsg);
			mSerializer.endTag("", "last_infos");
			mSerializer.startTag("", "apk_sign");
			mSerializer.text(appSignature);
			mSerializer.endTag("", "apk_sign");
			mSerializer.endTag("", "comment");
			mSerializer.endDocument();
			// ByteArrayOutputStream.toString decodes with the platform default charset.
			commnetXml = mOutputStream.toString();
		} catch (Exception e) {
			e.printStackTrace();
			NetworkUtils.setError("xml write error " + e.getMessage(), 33);
			// resultCode is still 20 here, marking a local serialization failure.
			return resultCode;
		}

		String mkey = AppPreferences.getIdentifyMkey();
		String nbtype = AppPreferences.getDefaultNoteType();
		// The sign covers the raw email, mkey, note type, version and the whole XML, in that
		// order.
		String allStr = email + mkey + nbtype + version + commnetXml;
		String sign = AppUtils.md5(allStr);

		// From here the status is 200, which is returned unchanged if postNameValues gives null.
		resultCode = 200;
		List<NameValuePair> nvps = new ArrayList(7);
		nvps.add(new BasicNameValuePair("code", String.format("%d", new Object[]{Integer.valueOf(25117)})));
		nvps.add(new BasicNameValuePair("mail", FileDownloader.encode(email)));
		nvps.add(new BasicNameValuePair("mkey", FileDownloader.encode(mkey)));
		nvps.add(new BasicNameValuePair("nbtp", FileDownloader.encode(nbtype)));
		nvps.add(new BasicNameValuePair("version", FileDownloader.encode(version)));
		nvps.add(new BasicNameValuePair("sign", sign));
		nvps.add(new BasicNameValuePair("comment", FileDownloader.encode(commnetXml)));

		// The comm URL goes through toHostUrl again and then replaceLegacyHost before posting.
		String responseText = postNameValues(nvps, AppPreferences.replaceLegacyHost(AppPreferences.toHostUrl(commUrl)));
		if (responseText != null) {
			resultCode = 220;
			try {
				StringReader sr = new StringReader(responseText);
				InputSource is = new InputSource(sr);
				Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
				XPathFactory factory = XPathFactory.newInstance();
				XPath xPath = factory.newXPath();
				String stat = xPath.evaluate("/ans/stat", doc);
				String statusCode;
				// Three reply shapes are accepted: no /ans/stat means a root code element read
				// from /code, succ maps to 0, and any other stat takes /ans/code.
				if (stat.length() == 0) {
					statusCode = xPath.evaluate("/code", doc);
				} else if (stat.equals("succ")) {
					statusCode = String.format("%d", new Object[]{Integer.valueOf(0)});
				} else {
					statusCode = xPath.evaluate("/ans/code", doc);
				}
				resultCode = Integer.parseInt(statusCode);
			} catch (ParserConfigurationException parserConfigurationException) {
				parserConfigurationException.printStackTrace();
			} catch (SAXException saxException) {
				saxException.printStackTrace();
			} catch (XPathExpressionException xPathExpressionException) {
				xPathExpressionException.printStackTrace();
			} catch (IOException ioException) {
				ioException.printStackTrace();
			} catch (NumberFormatException numberFormatException) {
				numberFormatException.printStackTrace();
			}
		}
		return resultCode;
	}

	/**
	 * Same flow as registerAccount under the social registration command, with gender appended
	 * last to the hashed string and sent as user_gender.
	 */
	public static boolean registerSocialAccount(String email, String password, String username, String gender) {
		String channelStr = AnalyticsReporter.channel;
		String mkey = AppPreferences.getIdentifyMkey();
		String version = AppPreferences.getAppVersionName();
		String nbtype = "jpn";
		List<NameValuePair> nvps = new ArrayList(8);
		String sign = AppUtils.md5(email + username + password + version + mkey + nbtype + gender);
		nvps.add(new BasicNameValuePair("cmd", "social_app_register_sync_account"));
		nvps.add(new BasicNameValuePair("email", FileDownloader.encode(email)));
		nvps.add(new BasicNameValuePair("username", FileDownloader.encode(username)));
		nvps.add(new BasicNameValuePair("password", FileDownloader.encode(password)));
		nvps.add(new BasicNameValuePair("user_gender", FileDownloader.encode(gender)));
		nvps.add(new BasicNameValuePair("mkey", FileDownloader.encode(mkey)));
		nvps.add(new BasicNameValuePair("version", FileDownloader.encode(version)));
		nvps.add(new BasicNameValuePair("nbtype", FileDownloader.encode(nbtype)));
		nvps.add(new BasicNameValuePair("channel", FileDownloader.encode(channelStr)));
		nvps.add(new BasicNameValuePair("sign", sign));

		String responseText = postNameValues(nvps, AppPreferences.getZuizuiServerUrl(true));
		if (responseText == null) {
			responseText = postNameValues(nvps, AppPreferences.getZuizuiServerUrl(false));
			if (responseText != null) {
				// Same flip of the stored host type as in registerAccount: 1 becomes 2 and 2
				// becomes 1.
				AppPreferences.setLastSyncHostType(AppPreferences.getSyncHostType() % 2 + 1);
			}
		}
		if (responseText == null) {
			return false;
		}
		boolean b = false;
		try {
			StringReader sr = new StringReader(responseText);
			InputSource is = new InputSource(sr);
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
			XPathFactory factory = XPathFactory.newInstance();
			XPath xPath = factory.newXPath();

			String stat = xPath.evaluate("/ans/stat", doc);
			if (stat.equals("succ")) {
				return true;
			}
			String message = xPath.evaluate("/ans/msg", doc);
			String statuscode = xPath.evaluate("/ans/code", doc);
			// A missing or non-numeric /ans/code throws here and is recorded with code 33 below.
			NetworkUtils.setError("Get share fail: " + message, Integer.parseInt(statuscode));
			return false;
		} catch (Exception exception) {
			exception.printStackTrace();
			NetworkUtils.setError("Decipher xml error: " + exception.getMessage(), 33);
		}
		return b;
	}

	/**
	 * Posts nvps as a UTF-8 form to url with a fresh HttpClient and returns the body decoded as
	 * UTF-8, or null. Null follows an IOException, a status of 400 or more, or a response without
	 * an entity, and each of those cases sets the NetworkUtils error to code 23.
	 */
	public static String postNameValues(List<NameValuePair> nvps, String url) {
		BasicHttpParams httpParameters = new BasicHttpParams();
		// Connect and socket read limits of 10 s each, the same values as connectTimeout and
		// readTimeout.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
    
		HttpConnectionParams.setSoTimeout(httpParameters, 10000);
		HttpClient client = new DefaultHttpClient(httpParameters);
		client.getParams().setParameter("http.useragent", AppPreferences.getUserAgent());

		HttpPost post = new HttpPost(url);
		HttpResponse httpResponse = null;
		try {
			post.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			httpResponse = client.execute(post);
			HttpEntity entity = httpResponse.getEntity();

			int statusCode = httpResponse.getStatusLine().getStatusCode();
			// Error statuses are only logged and fall through to the shared null return; their
			// body is not read.
			if (statusCode >= 400) {
				NetworkUtils.logError("HTTP " + statusCode);
			} else if (entity != null) {
				String serverResp = EntityUtils.toString(entity, "UTF-8");
				// The finally block still shuts the client down after this return.
				return serverResp;
			}
		} catch (IOException exception) {
			NetworkUtils.logError(exception.getLocalizedMessage());
			exception.printStackTrace();
		} finally {
			// Each call owns its client, so shutting its connection manager down releases the
			// connections this call opened.
			client.getConnectionManager().shutdown();
		}
		// Reached on every path that did not return a body.
		NetworkUtils.setError("Internet Error", 23);
		return null;
	}
}
