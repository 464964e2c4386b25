/*
 * Builds a GET URL for a named REST operation from MyApplication.MAIN_URL, appends the arguments
 * as URL-encoded query pairs and returns the response text. Every public method only maps its Java
 * parameters to the server's query names through the private call helper. MAIN_URL is read on each
 * call, so changing it redirects later requests.
 */
package com.solnenor.rest_webservice;

import com.solnenor.abhayam.application.MyApplication;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Calls the REST server's operations under MyApplication.MAIN_URL + "abhayamnew.svc/". Each method
 * returns the response body, or null when the request fails.
 */
public class WebService {

	public String get_State() {
		return call("GetStates");
	}

	public String loginData(String regID, String password, String imei, String deviceId) {
		// Query names are the server's lowercase names. For example, loginData("A1","p","","")
		// requests .../LoginMe?regid=A1&password=p&imei=&deviceid=.
		return call("LoginMe", "regid", regID, "password", password, "imei", imei, "deviceid", deviceId);
	}

	public String registration(String regID, String fullName, String gender, String city,
			String alias, String contactNo, String imei, String password, String stateId,
			String deviceId, String payment, String action) {
		return call("RegisterMe", "regid", regID, "fullname", fullName, "gender", gender,
				"city", city, "alias", alias, "contactno", contactNo, "imei", imei,
				"password", password, "stateid", stateId, "deviceid", deviceId,
				"payment", payment, "action", action);
	}

	public String forgotPass(String regID) {
		return call("GetPassword", "regid", regID);
	}

	public String checkRegID(String regID) {
		return call("CheckUsername", "regid", regID);
	}

	public String beneFactorInfo(String regID, String contactName, String contactNo,
			String relation, String orgConNo, String emailID, String trackMeStatus, String imei) {
		return call("StakeHoldersInfo", "regid", regID, "contactname", contactName,
				"contactno", contactNo, "relation", relation, "orgconno", orgConNo,
				"emailid", emailID, "trackmests", trackMeStatus, "imei", imei);
	}

	public String deleteBenContact(String regID, String contactNo, String imei) {
		return call("DeleteStakeHolders", "regid", regID, "contactno", contactNo, "imei", imei);
	}

	public String updateTrackStatus(String city, String destination, String lat, String lng,
			String distance, String address, String mode, String regID, String status,
			String transID, String imei, String vehicleNo, String travelTime) {
		return call("UpdateTrackStatus", "city", city, "destination", destination, "lat", lat,
				"long", lng, "distance", distance, "address", address, "mode", mode,
				"regid", regID, "status", status, "transid", transID, "imei", imei,
				"vehicleno", vehicleNo, "traveltime", travelTime);
	}

	public String trackPassenger(String travelTransID, String lat, String lng) {
		return call("TrackPassenger", "transid", travelTransID, "lat", lat, "long", lng);
	}

	public String updateNavPoint(String city, String destination, String lat, String lng,
			String distance, String address, String mode, String regID, String transID,
			String status) {
		return call("UpdateNavPoint", "city", city, "destination", destination, "lat", lat,
				"long", lng, "distance", distance, "address", address, "mode", mode,
				"regid", regID, "transid", transID, "status", status);
	}

	/** GETs the operation with the name/value pairs URL-encoded as its query. */
	private String call(String operation, String... nameValues) {
		// Any exception, from a malformed URL to a network or read error, ends in the catch below
		// and yields null.
		try {
			StringBuilder url = new StringBuilder(MyApplication.MAIN_URL + "abhayamnew.svc/" + operation);
			// nameValues alternate name and value; the first pair gets '?' and the rest get '&'.
			// Values are URL-encoded as UTF-8 and a null value becomes empty, so checkRegID("A B")
			// requests .../CheckUsername?regid=A+B. Names are appended unencoded.
			for (int i = 0; i < nameValues.length; i += 2) {
				url.append(i == 0 ? '?' : '&').append(nameValues[i]).append('=')
						.append(URLEncoder.encode(nameValues[i + 1] == null ? "" : nameValues[i + 1], "UTF-8"));
			}
			// openConnection defaults to GET, and the getResponseCode call below sends the
			// request.
			HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
			try {
				// Any status other than 200 returns null without reading the body.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				// Copies the stream in 4096-byte chunks until read returns -1. The whole body is
				// then decoded as UTF-8 at once, so a multi-byte character split across chunks
				// stays intact.
				for (int n; (n = in.read(buffer)) != -1;) {
					body.write(buffer, 0, n);
				}
				return body.toString("UTF-8");
			} finally {
				// disconnect runs after both the null return and the body return.
				connection.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
