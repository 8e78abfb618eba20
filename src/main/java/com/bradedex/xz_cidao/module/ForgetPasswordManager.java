/*
 * Drives a three-step password recovery against the sync server: requestPasswordReset asks for a
 * reset, verifyCheckCode submits the code the user received, and changePassword sends the new
 * password. Each step builds URL-encoded form fields plus an MD5 sign, posts them with the shared
 * cookies array, and reads /ans/stat from the XML reply. Any reply other than succ goes through
 * validateResponse, which turns the server's msg and code into a SyncException. Every failure is
 * recorded through NetworkUtils.setError, and the method returns false instead of throwing.
 */
package com.bradedex.xz_cidao.module;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import com.bradedex.voltmemomobile.tool.NetHashUtil;
import com.bradedex.voltmemomobile.tool.NetworkUtils;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.AppPreferences;

public class ForgetPasswordManager {

	/**
	 * Single-slot array passed to every postFormToUrl call in this class. The constructor and
	 * clearCookies both set the slot to null.
	 */
	String[] cookies = new String[1];
	String sessionId = "";
	
	public ForgetPasswordManager(){
		this.cookies[0] = null;
	}
	
	/**
	 * Parses the XML reply and returns normally only when /ans/stat is succ; otherwise it throws
	 * SyncException carrying /ans/msg and /ans/code. Parse, XPath or read failures all become code
	 * 22. A missing or non-numeric /ans/code makes Integer.parseInt throw NumberFormatException,
	 * which is not caught here and lands in the caller's generic Exception handler.
	 */
	protected void validateResponse(String xml_text) throws SyncException{
		try{
			InputSource is = new InputSource(new StringReader(xml_text));
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(is);		
			XPathFactory factory = XPathFactory.newInstance();
			XPath xpath = factory.newXPath();
			String stat = xpath.evaluate("/ans/stat", doc);
			if(!stat.equals("succ")){
				String message = xpath.evaluate("/ans/msg", doc);
				String error_code = xpath.evaluate("/ans/code", doc);
				throw new SyncException(message, Integer.parseInt(error_code));
			}
		}catch(SAXException e){
			throw new SyncException("Fail to decipher xml", 22);
		} catch (ParserConfigurationException e) {
			throw new SyncException("Fail to decipher xml", 22);
		} catch (XPathExpressionException e) {
			throw new SyncException("Fail to decipher xml", 22);
		} catch (IOException e) {
			throw new SyncException("Fail to decipher xml", 22);
		}
	}
	
	public void clearCookies(){
		cookies[0] = null;
	}
	
	/**
	 * Returns true only when the server answers with stat succ. The cookies are cleared first, so
	 * this exchange starts without carried-over state. A null response records error 23, a server
	 * rejection records the server's own msg and code, and any other exception records code 22.
	 */
	public boolean requestPasswordReset(String email_addr){
		clearCookies();
		boolean success = false;
		try{
			String identifyKey = AppPreferences.getIdentifyMkey();
			String notebookType = AppPreferences.getDefaultNoteType();
			String strVersion = AppPreferences.getAppVersionName();
			String addrType = "";
			if(email_addr.endsWith("@phone.account.example")){		// phone accounts use a placeholder e-mail domain
				addrType = "phone";
			}
			String signature = AppUtils.md5(email_addr + strVersion + identifyKey + notebookType);
			// Every value except sign is URL-encoded before it goes into the map. An address
			// outside the phone domain sends addr_type as empty.
			String params[][] = {{"cmd", "cdapp_iforget_password"},
							{"email", URLEncoder.encode(email_addr, "UTF-8")},
							{"mkey", URLEncoder.encode(identifyKey, "UTF-8")},
							{"version", URLEncoder.encode(strVersion, "UTF-8")},
							{"nbtype", URLEncoder.encode(notebookType, "UTF-8")},
							{"addr_type", URLEncoder.encode(addrType, "UTF-8")},
							{"sign", signature}
							};
			
			Map<String, String> parameters = new HashMap<String, String>();
			for(String[] param:params){
				parameters.put(param[0], param[1]);
			}
			
			String response = NetHashUtil.postFormToUrl(parameters, cookies, AppPreferences.toHostUrl("http://203.0.113.10/sync/app/"));
			if(response == null){
				NetworkUtils.setError("Fail to retry_talk_to_sync_server", 23);
				AppUtils.logDebug(NetworkUtils.getLastErrorMessage());
				return success;
			}
			InputSource is = new InputSource(new StringReader(response));
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(is);		
			XPathFactory factory = XPathFactory.newInstance();
			XPath xpath = factory.newXPath();
			// Only the stat node decides success. On failure the reply is parsed a second time
			// inside validateResponse to build the error.
			if(xpath.evaluate("/ans/stat", doc).equals("succ")){
				success = true;
			}
			else{
				// This throws whenever stat is not succ, so control jumps to the catch below and
				// success stays false.
				validateResponse(response);
			}
		} catch (SyncException e) {
			NetworkUtils.setError(e.getMessage(), e.getErrorCode());
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			NetworkUtils.setError(String.format("Exception: %s", e.getMessage()), 22);
		}
		return success;
	}
	
	/**
	 * The sign mixes in checkCode in place of the identify key. The cookies are not cleared, so
	 * the array is posted as requestPasswordReset left it. Success and error reporting work as in
	 * requestPasswordReset.
	 */
	public boolean verifyCheckCode(String checkCode, String email){
		boolean success = false;
		try{
			String notebookType = AppPreferences.getDefaultNoteType();
			String strVersion = AppPreferences.getAppVersionName();
			String addrType = "";
			if(email.endsWith("@phone.account.example")){		// phone accounts use a placeholder e-mail domain
				addrType = "phone";
			}

			String signature = AppUtils.md5(email + strVersion + checkCode + notebookType);
			String params[][] = {{"cmd", "cdverify_check_code"},
							{"email", URLEncoder.encode(email, "UTF-8")},
							{"check_code", URLEncoder.encode(checkCode, "UTF-8")},
							{"version", URLEncoder.encode(strVersion, "UTF-8")},
							{"nbtype", URLEncoder.encode(notebookType, "UTF-8")},
							{"addr_type", URLEncoder.encode(addrType, "UTF-8")},
							{"sign", signature}
							};

			Map<String, String> parameters = new HashMap<String, String>();
			for(String[] param:params){
				parameters.put(param[0], param[1]);
			}

			String response = NetHashUtil.postFormToUrl(parameters, cookies, AppPreferences.toHostUrl("http://203.0.113.10/sync/app/"));
			if(response == null){
				NetworkUtils.setError("Fail to retry_talk_to_sync_server", 23);
				AppUtils.logDebug(NetworkUtils.getLastErrorMessage());
				return success;
			}
			InputSource is = new InputSource(new StringReader(response));
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(is);		
			XPathFactory factory = XPathFactory.newInstance();
			XPath xpath = factory.newXPath();
			if(xpath.evaluate("/ans/stat", doc).equals("succ")){
				success = true;
			}
			else{
				validateResponse(response);
			}
		} catch (SyncException e) {
			NetworkUtils.setError(e.getMessage(), e.getErrorCode());
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			NetworkUtils.setError(String.format("Exception: %s", e.getMessage()), 22);
		}
		return success;
	}
	
	/**
	 * newPassword is sent URL-encoded as the password field and also raw inside the MD5 sign
	 * (email + version + newPassword + notebook type). Like verifyCheckCode, this reuses the
	 * cookies without clearing them.
	 */
	public boolean changePassword(String newPassword, String email){
		boolean success = false;
		try{
			String notebookType = AppPreferences.getDefaultNoteType();
			String strVersion = AppPreferences.getAppVersionName();
			String addrType = "";
			if(email.endsWith("@phone.account.example")){		// phone accounts use a placeholder e-mail domain
				addrType = "phone";
			}
			String signature = AppUtils.md5(email + strVersion + newPassword + notebookType);
			String params[][] = {{"cmd", "cdchange_password"},
							{"email", URLEncoder.encode(email, "UTF-8")},
							{"password", URLEncoder.encode(newPassword, "UTF-8")},
							{"version", URLEncoder.encode(strVersion, "UTF-8")},
							{"nbtype", URLEncoder.encode(notebookType, "UTF-8")},
							{"addr_type", URLEncoder.encode(addrType, "UTF-8")},
							{"sign", signature}
							};
			Map<String, String> parameters = new HashMap<String, String>();
			for(String[] param:params){
				parameters.put(param[0], param[1]);
			}			
			
			String response = NetHashUtil.postFormToUrl(parameters, cookies, AppPreferences.toHostUrl("http://203.0.113.10/sync/app/"));
			if(response == null){
				NetworkUtils.setError("Fail to retry_talk_to_sync_server", 23);
				AppUtils.logDebug(NetworkUtils.getLastErrorMessage());
				return success;
			}
			InputSource is = new InputSource(new StringReader(response));
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(is);		
			XPathFactory factory = XPathFactory.newInstance();
			XPath xpath = factory.newXPath();
			if(xpath.evaluate("/ans/stat", doc).equals("succ")){
				success = true;
			}
			else{
				validateResponse(response);
			}
		} catch (SyncException e) {
			NetworkUtils.setError(e.getMessage(), e.getErrorCode());
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			NetworkUtils.setError(String.format("Exception: %s", e.getMessage()), 22);
		}
		return success;
	}
	
	/**
	 * Pairs a message with the numeric code that the public methods forward to
	 * NetworkUtils.setError. Code 22 marks local parse failures.
	 */
	protected class SyncException extends Exception{
		protected int error_code;
		public SyncException(String msg, int error_code){
			super(msg);
			this.error_code = error_code;
		}
		public int getErrorCode(){
			return error_code;
		}
	}
}
