package com.bradedex.xz_cidao.module;

import java.io.IOException;
import java.io.StringReader;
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

import com.bradedex.voltmemomobile.tool.EncodeUtil;
import com.bradedex.voltmemomobile.tool.ErrorLog;
import com.bradedex.voltmemomobile.tool.SignUtil;
import com.bradedex.xz_cidao.tool.AppInfo;
import com.bradedex.xz_cidao.tool.LogUtil;
import com.bradedex.xz_cidao.tool.NetUtil;

public class ForgetPasswordManager {

	String[] cookies = new String[1];
	String sessionId = "";
	
	public ForgetPasswordManager(){
		this.cookies[0] = null;
	}
	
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
	
	public boolean requestPasswordReset(String email_addr){
		clearCookies();
		boolean success = false;
		try{
			String identifyKey = AppInfo.getIdentifyMkey();
			String notebookType = AppInfo.getDefaultNoteType();
			String strVersion = AppInfo.getAppVersionName();
			String addrType = "";
			if(email_addr.endsWith("@phone.app.example")){		// phone accounts use a placeholder e-mail domain
				addrType = "phone";
			}
			String signature = SignUtil.sign(email_addr + strVersion + identifyKey + notebookType);
			String params[][] = {{"cmd", "cdapp_iforget_password"},
							{"email", EncodeUtil.urlEncode(email_addr)},
							{"mkey", EncodeUtil.urlEncode(identifyKey)},
							{"version", EncodeUtil.urlEncode(strVersion)},
							{"nbtype", EncodeUtil.urlEncode(notebookType)},
							{"addr_type", EncodeUtil.urlEncode(addrType)},
							{"sign", signature}
							};
			
			Map<String, String> parameters = new HashMap<String, String>();
			for(String[] param:params){
				parameters.put(param[0], param[1]);
			}
			
			String response = NetUtil.postFormWithCookies(parameters, cookies, "http://203.0.113.10/sync/app/");
			if(response == null){
				ErrorLog.reportError("Fail to retry_talk_to_sync_server", 23);
				LogUtil.logDebug(ErrorLog.getNetworkErrorLog());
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
			ErrorLog.reportError(e.getMessage(), e.getErrorCode());
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			ErrorLog.reportError(String.format("Exception: %s", e.getMessage()), 22);
		}
		return success;
	}
	
	public boolean verifyCheckCode(String checkCode, String email){
		boolean success = false;
		try{
			String notebookType = AppInfo.getDefaultNoteType();
			String strVersion = AppInfo.getAppVersionName();
			String addrType = "";
			if(email.endsWith("@phone.app.example")){		// phone accounts use a placeholder e-mail domain
				addrType = "phone";
			}

			String signature = SignUtil.sign(email + strVersion + checkCode + notebookType);
			String params[][] = {{"cmd", "cdverify_check_code"},
							{"email", EncodeUtil.urlEncode(email)},
							{"check_code", EncodeUtil.urlEncode(checkCode)},
							{"version", EncodeUtil.urlEncode(strVersion)},
							{"nbtype", EncodeUtil.urlEncode(notebookType)},
							{"addr_type", EncodeUtil.urlEncode(addrType)},
							{"sign", signature}
							};

			Map<String, String> parameters = new HashMap<String, String>();
			for(String[] param:params){
				parameters.put(param[0], param[1]);
			}

			String response = NetUtil.postFormWithCookies(parameters, cookies, "http://203.0.113.10/sync/app/");
			if(response == null){
				ErrorLog.reportError("Fail to retry_talk_to_sync_server", 23);
				LogUtil.logDebug(ErrorLog.getNetworkErrorLog());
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
			ErrorLog.reportError(e.getMessage(), e.getErrorCode());
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			ErrorLog.reportError(String.format("Exception: %s", e.getMessage()), 22);
		}
		return success;
	}
	
	public boolean changePassword(String newPassword, String email){
		boolean success = false;
		try{
			String notebookType = AppInfo.getDefaultNoteType();
			String strVersion = AppInfo.getAppVersionName();
			String addrType = "";
			if(email.endsWith("@phone.app.example")){		// phone accounts use a placeholder e-mail domain
				addrType = "phone";
			}
			String signature = SignUtil.sign(email + strVersion + newPassword + notebookType);
			String params[][] = {{"cmd", "cdchange_password"},
							{"email", EncodeUtil.urlEncode(email)},
							{"password", EncodeUtil.urlEncode(newPassword)},
							{"version", EncodeUtil.urlEncode(strVersion)},
							{"nbtype", EncodeUtil.urlEncode(notebookType)},
							{"addr_type", EncodeUtil.urlEncode(addrType)},
							{"sign", signature}
							};
			Map<String, String> parameters = new HashMap<String, String>();
			for(String[] param:params){
				parameters.put(param[0], param[1]);
			}			
			
			String response = NetUtil.postFormWithCookies(parameters, cookies, "http://203.0.113.10/sync/app/");
			if(response == null){
				ErrorLog.reportError("Fail to retry_talk_to_sync_server", 23);
				LogUtil.logDebug(ErrorLog.getNetworkErrorLog());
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
			ErrorLog.reportError(e.getMessage(), e.getErrorCode());
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			ErrorLog.reportError(String.format("Exception: %s", e.getMessage()), 22);
		}
		return success;
	}
	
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
