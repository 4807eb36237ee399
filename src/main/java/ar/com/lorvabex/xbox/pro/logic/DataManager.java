/*
 * Fetches and caches the signed-in gamer's Xbox profile, games, achievements, messages and friends
 * by logging in to the Xbox web site and scraping its pages, and talks to a separate app server
 * for game catalogs, feedback, events, wall posts, rankings, reviews and blogs. Most fetchers load
 * a JSON file through Utilities.load, refresh it only when it is missing, empty or older than a
 * minutes setting read from preferences, then save it back. Outcomes are reported through the
 * shared static Utilities.iError and Utilities.Error, which most calls reset first, so callers
 * read them right after the call. Form tokens are cached in the static TOKEN_* fields, and
 * initialize must run before anything uses the stored Context.
 */
package ar.com.lorvabex.xbox.pro.logic;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import ar.com.lorvabex.xbox.pro.Constants;
import ar.com.lorvabex.xbox.pro.R;
import ar.com.lorvabex.xbox.pro.XBOXApplication;
import ar.com.lorvabex.xbox.pro.errors.ErrorList;
import ar.com.lorvabex.xbox.pro.model.Achievement;
import ar.com.lorvabex.xbox.pro.model.AchievementFriend;
import ar.com.lorvabex.xbox.pro.model.BlogItem;
import ar.com.lorvabex.xbox.pro.model.BlogItemComment;
import ar.com.lorvabex.xbox.pro.model.DataAchievementsJSON;
import ar.com.lorvabex.xbox.pro.model.DataFriendsJSON;
import ar.com.lorvabex.xbox.pro.model.DataGamesJSON;
import ar.com.lorvabex.xbox.pro.model.DataMessagesJSON;
import ar.com.lorvabex.xbox.pro.model.FeedbackItem;
import ar.com.lorvabex.xbox.pro.model.Game;
import ar.com.lorvabex.xbox.pro.model.GameFriend;
import ar.com.lorvabex.xbox.pro.model.Gamer;
import ar.com.lorvabex.xbox.pro.model.GiveAwayItem;
import ar.com.lorvabex.xbox.pro.model.ListAchievements;
import ar.com.lorvabex.xbox.pro.model.ListFriendAchievements;
import ar.com.lorvabex.xbox.pro.model.ListFriendGames;
import ar.com.lorvabex.xbox.pro.model.ListFriends;
import ar.com.lorvabex.xbox.pro.model.ListGames;
import ar.com.lorvabex.xbox.pro.model.ListMessages;
import ar.com.lorvabex.xbox.pro.model.Message;
import ar.com.lorvabex.xbox.pro.model.RankingItem;
import ar.com.lorvabex.xbox.pro.model.Review;
import ar.com.lorvabex.xbox.pro.model.UserEvent;
import ar.com.lorvabex.xbox.pro.model.WallItem;
import ar.com.lorvabex.xbox.pro.network.HTTPGet;
import ar.com.lorvabex.xbox.pro.network.NetworkUtilities;
import ar.com.lorvabex.xbox.pro.util.LogInternal;
import ar.com.lorvabex.xbox.pro.util.Utilities;

import com.facebook.android.Facebook;
import com.facebook.android.SessionStore;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.HttpURLConnectionRequestAdapter;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @category Logic
 */
public class DataManager {

	/**
	 * Application context stored by initialize; it stays null until then, and sendBroadCast and
	 * sendFeedBack dereference it without a check.
	 */
	private static Context	ctx	= null;

	/**
	 * Every member of the class is static, so the private constructor keeps it from being
	 * instantiated.
	 */
	private DataManager() {
		super();
	}

	/**
	 * Initialize the DataManager
	 * 
	 * @param ct
	 *            Application context
	 */
	public static void initialize(Context ct) {
		ctx = ct;
	}

	/**
	 * Returns a fixed true; no licence or package check is made here.
	 */
	public static boolean isAppPro() {
		return true;
	}

	/**
	 * The sign-out page is requested on a new background thread so the caller does not block, and
	 * the method returns before the request finishes. Inside the thread the sign-out request is
	 * made with the current cookies before they are cleared, so those two calls must stay in that
	 * order. The surrounding catch only covers creating and starting the thread; anything thrown
	 * inside run is not caught by it.
	 */
	public static void logOut() {
		try {
			Thread t1 = new Thread(new Runnable() {
				public void run() {
					String sURL = "https://live.xbox.com/Account/Signout";
					HTTPGet.getStringURLWithCookies(sURL);
					HTTPGet.clearCookies();
				}
			});
			t1.start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void sendBroadCast(String Action, Serializable Data, String Scheme) {
		sendBroadCast(Action, Data, null, Scheme);
	}

	public static void sendBroadCast(String Action, Serializable Data, Serializable Data_Extra, String Scheme) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Action);
		Date d = new Date();
		broadcastIntent.setData(Uri.withAppendedPath(Uri.parse(Scheme + "://" + "data/"), "" + d.getTime()));
		broadcastIntent.putExtra("xbox_data", Data);
		broadcastIntent.putExtra("xbox_data_extra", Data_Extra);
		ctx.sendBroadcast(broadcastIntent, Constants.PERMISSION_DATA);
	}

	/**
	 * Logs in with the email and password stored in preferences and returns the gamertag, or null
	 * with Utilities.iError set. It runs a fixed chain: fetch the login page, post the credentials
	 * with hidden fields scraped from it, post the returned tokens to the cookie handler, then
	 * read the shell data JSON that carries the gamertag. Each step relies on the cookies HTTPGet
	 * kept from the step before, so the order cannot change. Progress texts are broadcast on the
	 * scheme_xbox_lite scheme between steps, and every call blocks on the network.
	 */
	public static String loginUser() {
		Utilities.iError = 0;
		String email = Utilities.getPreferenceString("xboxLogin", null);
		String password = Utilities.getPreferenceString("xboxPassword", null);
		// An empty string counts as missing. A missing email is reported before a missing
		// password, so with both missing the error is NO_EMAIL.
		if ((email == null || password == null || email.equalsIgnoreCase("") || password.equalsIgnoreCase(""))) {
			if (email == null || email.equalsIgnoreCase("")) {
				Utilities.iError = ErrorList.NO_EMAIL;
				return null;
			} else if (password == null || password.equalsIgnoreCase("")) {
				Utilities.iError = ErrorList.NO_PASSWORD;
				return null;
			}
		}
		// The network check comes after the credential check, so a user with no stored email gets
		// NO_EMAIL even while offline.
		if (!NetworkUtilities.isOnline()) {
			Utilities.iError = ErrorList.NO_NETWORK;
			return null;
		} else {
			LogInternal.log("entro a login");
			LogInternal.log("borro todo en login");
			// Limpio credenciales
			Utilities.clearCredentials(true);
			Utilities.getPreferenceString("url_login", null);

			LogInternal.log("Primer Post");

			/* Primer Post para login con live, 1er pedido */
			DataManager.sendBroadCast("xbox_broadcast_message", Utilities.getString(R.string.res_validating),
					"scheme_xbox_lite");
			// First request: the login page, whose reply address points back at the Xbox cookie
			// handler. Its HTML supplies the form action and the hidden values echoed back in the
			// credential post.
			String sURL = "https://login.live.com/login.srf?wa=wsignin1.0&wreply=https://live.xbox.com/xweb/live/passport/setCookies.ashx";
			String sHTML = HTTPGet.getStringURLWithCookies(sURL);

			/* Segundo Post con credenciales y tags obtenidos del primer pedido */
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(14);
			// The post target, the PPFT input value and the srf_sRBlob script variable are all
			// read from the first page's HTML and sent back in the credential post below.
			String sURL2 = Parser.getPostURL(sHTML, null);
			String PPFT = Parser.GetTagValueId(sHTML, "input", "value", "PPFT", "");
			String PwdPad = "IfYouAreReadingThisYouHaveTooMuchFreeTime";
			String Login = email;
			String Pass = password;
			String PPSX = Parser.getJSvar(sHTML, "var srf_sRBlob='");
			PwdPad = PwdPad.substring(0, PwdPad.length() - Pass.length());
			PwdPad = "";
			// Form body of the credential post: the numeric flags are sent with fixed values,
			// while login, passwd, PPFT and PPSX carry the data for this request.
			nameValuePairs.add(new BasicNameValuePair("i1", "1"));
			nameValuePairs.add(new BasicNameValuePair("i2", "1"));
			nameValuePairs.add(new BasicNameValuePair("i12", "1"));
			nameValuePairs.add(new BasicNameValuePair("i13", "1"));
			nameValuePairs.add(new BasicNameValuePair("idsbho", "1"));
			nameValuePairs.add(new BasicNameValuePair("NewUser", "1"));
			nameValuePairs.add(new BasicNameValuePair("type", "11"));
			nameValuePairs.add(new BasicNameValuePair("KMSI", "1"));
			nameValuePairs.add(new BasicNameValuePair("login", Login));
			nameValuePairs.add(new BasicNameValuePair("LoginOptions", "1"));
			nameValuePairs.add(new BasicNameValuePair("passwd", Pass));
			nameValuePairs.add(new BasicNameValuePair("PPFT", PPFT));
			nameValuePairs.add(new BasicNameValuePair("PPSX", PPSX));
			nameValuePairs.add(new BasicNameValuePair("PwdPad", PwdPad));

			try {
				sHTML = HTTPGet.PostData(sURL2, nameValuePairs, sURL, false);

				// A successful credential post returns a page holding a hidden input named t; when
				// that input is absent the login is treated as wrong credentials, WRONG_USER is
				// set and the session data is cleared.
				if (Parser.GetTagValueId(sHTML, "input", "value", "t", null) == null) {
					Utilities.iError = ErrorList.WRONG_USER;
					Utilities.clearCredentials(true);
					return null;
				}
			} catch (Exception e) {
				// A transport failure here becomes MANUAL_ERROR, with the exception message kept
				// in Utilities.Error so the screen can show it.
				e.printStackTrace();
				Utilities.iError = ErrorList.MANUAL_ERROR;
				Utilities.Error = e.getMessage();
				Utilities.clearCredentials(true);
				return null;
			}

			/* Tercer Post */
			DataManager.sendBroadCast("xbox_broadcast_message", Utilities.getString(R.string.res_authenticating),
					"scheme_xbox_lite");

			// Third step: the NAP, NAPExp, ANON, ANONExp and t values from the credential response
			// are posted to the cookie handler, which sets up the Xbox session.
			sURL2 = "https://live.xbox.com/xweb/live/passport/setCookies.ashx?wa=wsignin1.0";
			String NAPExp = Parser.GetTagValueId(sHTML, "input", "value", "NAPExp", "");
			String NAP = Parser.GetTagValueId(sHTML, "input", "value", "NAP", "");
			String ANON = Parser.GetTagValueId(sHTML, "input", "value", "ANON", "");
			String ANONExp = Parser.GetTagValueId(sHTML, "input", "value", "ANONExp", "");
			String t = Parser.GetTagValueId(sHTML, "input", "value", "t", "");

			List<NameValuePair> nameValuePairs1 = new ArrayList<NameValuePair>(5);
			nameValuePairs1.add(new BasicNameValuePair("ANON", ANON));
			nameValuePairs1.add(new BasicNameValuePair("ANONExp", ANONExp));
			nameValuePairs1.add(new BasicNameValuePair("NAP", NAP));
			nameValuePairs1.add(new BasicNameValuePair("NAPExp", NAPExp));
			nameValuePairs1.add(new BasicNameValuePair("t", t));

			try {
				// Cookies are erased just before this post. Its response body is not used; the
				// next step reads the session through the cookie values held by HTTPGet.
				HTTPGet.eraseCookies();
				/* Ultimo pedido para obtener logueo */
				HTTPGet.PostData(sURL2, nameValuePairs1, sURL, true);
			} catch (Exception e) {
				// An exception whose message is Unauthorized is only logged and the login carries
				// on to the shell data request; any other exception ends the login with
				// MANUAL_ERROR and cleared credentials.
				if ("Unauthorized".equalsIgnoreCase(e.getMessage())) {
					LogInternal.error("NO AUTORIZADO");
				} else {
					e.printStackTrace();
					Utilities.iError = ErrorList.MANUAL_ERROR;
					Utilities.Error = e.getMessage();
					Utilities.clearCredentials(true);
					return null;
				}
			}

			DataManager.sendBroadCast("xbox_broadcast_message", Utilities.getString(R.string.res_redirecting),
					"scheme_xbox_lite");

			// Shell data request: the culture comes from the country code, and the four XB*Chg
			// cookie values are passed back as query parameters, with the Xbox server's MyXbox
			// page as referer.
			sURL = "http://live.xbox.com/Handlers/ShellData.ashx" //
					+ "?culture=" + Utilities.getCountryCode(); //
			sURL += "&XBXMChg=" + HTTPGet.getCookie("XBXMChg") + //
					"&XBXNChg=" + HTTPGet.getCookie("XBXNChg") + //
					"&XBXSPChg=" + HTTPGet.getCookie("XBXSPChg") + //
					"&XBXChg=" + HTTPGet.getCookie("XBXChg");
			String JSON = HTTPGet.getStringURLWithCookies(sURL, 10000, 10000, Utilities.getServerURL()
					+ "/MyXbox", false);
			LogInternal.log("JSON: + " + JSON);

			// The reply is a script call, processShellData({...}); it has to start with that name.
			// Replacing ({ with {, }); with }, and cutting everything before the first brace
			// leaves plain JSON, e.g. processShellData({"a":1}); becomes {"a":1}, which Gson maps
			// to a Gamer.
			if (JSON != null && JSON.indexOf("processShellData") == 0) {
				try {
					JSON = JSON.replace("({", "{");
					JSON = JSON.replace("});", "}");
					JSON = JSON.substring(JSON.indexOf("{"));
					Gamer gamer = new Gson().fromJson(JSON, Gamer.class);

					// The cleaned JSON is kept in the processShellData preference, which getGamer
					// later turns into a profile without logging in again; GamerTag is stored for
					// the app-server calls that read it from preferences.
					Utilities.setPreferenceString("processShellData", JSON);
					LogInternal.log("----------------------------->GamerTag: " + gamer.getGamerTag());
					Utilities.setPreferenceString("GamerTag", gamer.getGamerTag());

					// HTTPGet.setCookies is reached only on this success path, after the gamertag
					// has been parsed and stored.
					HTTPGet.setCookies();
					return gamer.getGamerTag();
				} catch (Exception ex) {
					Utilities.iError = ErrorList.CANNOT_RETRIEVE_USER;
					Utilities.clearCredentials(true);
					ex.printStackTrace();
				}
			} else {
				// A reply that is null or does not start with processShellData means no session
				// was produced; it is reported as CANNOT_RETRIEVE_USER and credentials are
				// cleared.
				Utilities.iError = ErrorList.CANNOT_RETRIEVE_USER;
				Utilities.clearCredentials(true);
			}
		}

		return null;
	}

	/**
	 * Returns the signed-in gamer's profile, from the cached <tag>_gamer.json when it is younger
	 * than refreshProfileInsideApp minutes (default 60; 0 or less turns the age check off), else
	 * rebuilt from the processShellData preference plus the public gamercard page. With the
	 * default, a cache updated 75 minutes ago is rebuilt and one from 30 minutes ago is returned
	 * as is. Offline with an old cache it returns that cache but sets NO_NETWORK; with no cache it
	 * returns null. A non-numeric preference makes Long.parseLong throw NumberFormatException.
	 */
	public static Gamer getGamer(String sGamerTag) {
		Utilities.iError = 0;
		Gamer gamer = Utilities.load(sGamerTag + "_gamer.json");
		long refreshProfileInsideApp = Long.parseLong(Utilities.getPreferenceString("refreshProfileInsideApp",
				"60"));
		if (gamer == null
				|| (refreshProfileInsideApp > 0 && Utilities.diffMinutes(gamer.getUpdateDate(), new Date()) > refreshProfileInsideApp)) {
			if (NetworkUtilities.isOnline()) {
				String JSON = Utilities.getPreferenceString("processShellData", null);
				LogInternal.log("Y?, cuanto value JSON: " + JSON);
				if (JSON == null) {
					if (HTTPGet.validCookies()) {
						JSON = Utilities.getPreferenceString("processShellData", null);
					}
				}

				// When no shell data is stored, nothing is fetched and the cached gamer, possibly
				// null, is returned with iError still 0.
				if (JSON != null) {
					// Same script-call stripping as in loginUser. If the stored text has no brace,
					// indexOf gives -1 and substring throws, which is reported as MANUAL_ERROR
					// with credentials cleared.
					try {
						JSON = JSON.replace("({", "{");
						JSON = JSON.replace("});", "}");
						JSON = JSON.substring(JSON.indexOf("{"));
					} catch (Exception ex) {
						Utilities.iError = ErrorList.MANUAL_ERROR;
						Utilities.Error = ex.getLocalizedMessage();
						LogInternal.error(Utilities.Error);
						Utilities.clearCredentials(false);
						return null;
					}

					// Fields the shell data does not carry are filled in here: date of birth
					// through setDOB, the full-body avatar URL built from the gamertag through
					// NoSpaces, and Gold, which is true whenever the tier text does not contain
					// Free.
					Gamer newGamer = new Gson().fromJson(JSON, Gamer.class);
					newGamer.setDOB();
					newGamer.setBodyGamerPic("http://avatar.xboxlive.com/avatar/" + Parser.NoSpaces(sGamerTag)
							+ "/avatar-body.png");
					newGamer.setGold(newGamer.getTierText().indexOf("Free") == -1);
					newGamer.setUpdateDate(new Date());
					newGamer.setProfileDate(null);

					// The gamercard page is cached in the lastGamesPlayed preference and fetched
					// again only when absent or older than refreshGamesInsideApp minutes (default
					// 120), timed by lastTimeGames. The timestamp is written before the fetch, so
					// a failed fetch still counts as a refresh and its null result is what gets
					// stored. updateProfile clears lastGamesPlayed so the next call here fetches
					// the card again.
					String sPage = Utilities.getPreferenceString("lastGamesPlayed", null);
					long refreshGamesInsideApp = Long.parseLong(Utilities.getPreferenceString("refreshGamesInsideApp",
							"120"));
					if (sPage == null
							|| (refreshGamesInsideApp > 0 && Utilities.diffMinutes( //
							new Date(Utilities.getPreferenceLong("lastTimeGames", 0)), new Date()) > refreshGamesInsideApp)) {
						LogInternal.log("Tengo que ir a internet por los juegos");
						Utilities.setPreferenceLong("lastTimeGames", new Date().getTime());
						sPage = HTTPGet.getStringURL("http://gamercard.xbox.com/" + Utilities.getCountryCode() + "/" //
								+ Parser.NoSpaces(sGamerTag) + ".card");
						Utilities.setPreferenceString("lastGamesPlayed", sPage);
					} else {
						LogInternal.log("Saco los juegos de variable");
					}
					if (sPage != null) {
						newGamer.setLocation(HTTPGet.HTMLDecode(Parser.GetValue(sPage, "Location", "")));
						newGamer.setName(HTTPGet.HTMLDecode(Parser.GetValue(sPage, "Name", "")));
						String bio = Parser.GetValue(sPage, "Bio", "");
						LogInternal.error("MOTTO: " + bio);
						LogInternal.error("MOTTO: " + HTTPGet.HTMLDecode(bio));
						newGamer.setBio(HTTPGet.HTMLDecode(bio));
						newGamer.setMotto(HTTPGet.HTMLDecode(Parser.GetValue(sPage, "Motto", "")));

						ArrayList<String> sGames = new ArrayList<String>();

						// Played games: the page is cut at PlayedGames, then for each following
						// compareTo marker the text is moved 10 characters past where the marker
						// starts (the marker itself is 9 characters) and the next image found is
						// taken as a game tile. Three compareTo markers after PlayedGames give
						// three image URLs, in page order.
						int iInicio = sPage.indexOf("PlayedGames");
						if (iInicio != -1) {
							sPage = sPage.substring(iInicio);
							iInicio = sPage.indexOf("compareTo");
							while (iInicio != -1) {
								sPage = sPage.substring(iInicio + 10);
								String sGameImage = Parser.GetImage(sPage, null, null);
								sGames.add(sGameImage);
								iInicio = sPage.indexOf("compareTo");
							}
						}

						newGamer.setLastGames(sGames);

					}

					// When the cached and new gamerscore differ, the cached games file is saved as
					// null and the files whose names start with <tag>_achievements_ are cleared on
					// a background thread, so the games and achievement data are not taken from
					// the older cache.
					if (gamer != null && gamer.getGamerScore() != newGamer.getGamerScore()) {
						Utilities.save(null, sGamerTag + "_games.json");
						Thread t1 = new Thread(new Runnable() {

							public void run() {
								Utilities.clearFiles(sGamerTag + "_achievements_");
							}
						});
						t1.start();
					}

					gamer = newGamer;

					// With UpdateStatistics enabled the rebuilt profile is also posted as JSON to
					// the statistics server under the user type; a failure there is only printed
					// and does not stop the save below.
					if (Utilities.getPreferenceBoolean("UpdateStatistics", false)) {
						try {
							String JSON1 = new Gson().toJson(gamer);
							LogInternal.log("Enviando JSON: " + JSON1);
							HTTPGet.PostJSON("user", JSON1, sGamerTag);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// Saved only after a successful rebuild; the update date stamped above is what
					// the age check at the top of this method compares against on the next call.
					Utilities.save(gamer, sGamerTag + "_gamer.json");
				}
			} else {
				Utilities.iError = ErrorList.NO_NETWORK;
			}
		} else {
			LogInternal.log("YA TENGO UN USUARIO HACE POCO");
		}
		return gamer;
	}

	/**
	 * Fills motto, name, location, bio and presence of an already loaded gamer from the /Profile
	 * page and saves it to <gamertag>_gamer.json. It fetches when force is set, when motto, name
	 * and location are all null or all empty, when status is null or empty, or when the gamer is
	 * older than refreshProfileInsideApp minutes; otherwise the object comes back untouched. A
	 * null gamer returns null. Exceptions raised inside the try are only printed, and the gamer is
	 * returned in whatever state it reached.
	 */
	public static Gamer getProfileInternal(boolean force, Gamer gamer) {
		Utilities.iError = 0;
		if (gamer != null) {
			boolean bGet = force
					|| (gamer.getMotto() == null && gamer.getName() == null && gamer.getLocation() == null)
					|| (gamer.getMotto().length() == 0 && gamer.getName().length() == 0 && gamer.getLocation().length() == 0)
					|| (gamer.getStatus() == null || gamer.getStatus().length() == 0);
			try {
				long refreshProfileInsideApp = Long.parseLong(Utilities.getPreferenceString("refreshProfileInsideApp",
						"60"));

				if (bGet
						|| (refreshProfileInsideApp > 0 && Utilities.diffMinutes(gamer.getUpdateDate(), new Date()) > refreshProfileInsideApp)) {
					if (NetworkUtilities.isOnline()) {
						String sURL = Utilities.getServerURL() + "/Profile";
						String sHTML = HTTPGet.getStringURLWithCookies(sURL);
						LogInternal.error("URL PROFILE: " + sURL);
						LogInternal.error("Deberia pasara por aca");
						// A null page leaves the gamer unchanged and unsaved, and iError stays 0.
						if (sHTML == null) {
							LogInternal.error("ERROR!!!!!!!!!!!!!!!");
						} else {

							LogInternal.error("Deberia pasara por aca " + sHTML);

							gamer.setMotto(HTTPGet.HTMLDecode(Parser.GetValue(sHTML, "motto", "")));
							gamer.setName(HTTPGet.HTMLDecode(Parser.GetProfileValue(sHTML, "name", "")));
							gamer.setLocation(HTTPGet.HTMLDecode(Parser.GetProfileValue(sHTML, "location", "")));
							// Newlines in the bio are turned into ---- before HTMLDecode and back
							// into newlines afterwards, so the stored bio keeps its line breaks
							// whatever HTMLDecode does to them; a\nb is decoded as a----b and
							// stored as a\nb.
							String bio = HTTPGet.HTMLDecode(Parser.GetProfileValue(sHTML, "bio", "").replace("\n",
									"----"));
							bio = bio.replace("----", "\n");
							gamer.setBio(bio);
							gamer.setStatus(HTTPGet.HTMLDecode(Parser.GetValue(sHTML, "presence", "")));
							LogInternal.log("Status: " + gamer.getStatus(), Log.WARN);

							LogInternal.error("MOTTO: " + gamer.getMotto());
							LogInternal.error("BIO: " + gamer.getBio());
							LogInternal.error("NAME: " + gamer.getName());
							LogInternal.error("LOCATION: " + gamer.getLocation());
							// ProfileDate marks when these scraped fields were last filled; the
							// gamer's UpdateDate is not changed here.
							gamer.setProfileDate(new Date());

							Utilities.save(gamer, gamer.getGamerTag() + "_gamer.json");
						}
					}
				} else {
					LogInternal.log("YA TENGO PROFILE HACEPOCO");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return gamer;
	}

	/**
	 * Form token for the messages pages. It is written by getTokenMessagesSync while null and by
	 * every online getMessages fetch; sendMessage sets it back to null and fetches it again after
	 * a failed send.
	 */
	public static String TOKEN_MESSAGES	= null;

	/**
	 * Form tokens for the friends, activity and profile pages. Each getToken* method fetches its
	 * token only while the field is null; updateProfile sets TOKEN_PROFILE back to null after
	 * every post, success or failure.
	 */
	public static String TOKEN_FRIENDS	= null;
	public static String TOKEN_GAMES	= null;
	public static String TOKEN_PROFILE	= null;

	/**
	 * Posts the gamer's motto, real name, location and bio to the profile form, first fetching the
	 * form token if none is cached. Returns the same gamer on success, or null with iError set on
	 * any failure. The token is cleared in both cases so the next edit fetches a new one, and on
	 * success lastGamesPlayed is cleared so that getGamer fetches the gamercard again with the new
	 * values.
	 */
	public static Gamer updateProfile(Gamer gamer) {
		Utilities.iError = 0;
		if (NetworkUtilities.isOnline()) {
			try {
				if (TOKEN_PROFILE == null) {
					String sURLToken = Utilities.getServerURL() + "/MyXbox/GamerProfile";
					String sHTML = HTTPGet.getStringURLWithCookies(sURLToken);
					if (sHTML != null) {
						TOKEN_PROFILE = Parser.GetTagValue(sHTML, "input", "value", "profile-form", null);
					}
					LogInternal.log("Token: " + TOKEN_PROFILE);
				}

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
				nameValuePairs.add(new BasicNameValuePair("__RequestVerificationToken", TOKEN_PROFILE));
				nameValuePairs.add(new BasicNameValuePair("Motto", gamer.getMotto()));
				nameValuePairs.add(new BasicNameValuePair("RealName", gamer.getName()));
				nameValuePairs.add(new BasicNameValuePair("Location", gamer.getLocation()));
				nameValuePairs.add(new BasicNameValuePair("Bio", gamer.getBio()));
				try {
					String sURL = Utilities.getServerURL() + "/MyXbox/GamerProfile";
					String sReferer = Utilities.getServerURL() + "/MyXbox/GamerProfile";
					HTTPGet.PostData(sURL, nameValuePairs, sReferer);

					TOKEN_PROFILE = null;
					Utilities.iError = 0;
					Utilities.setPreferenceString("lastGamesPlayed", null);
				} catch (Exception ex) {
					// This inner catch covers only the post itself; the outer catch below handles
					// failures while fetching the token or building the form, and reports them as
					// MANUAL_ERROR instead.
					Utilities.iError = ErrorList.CANNOT_SAVE_PROFILE;
					Utilities.clearCredentials(false);
					TOKEN_PROFILE = null;
					gamer = null;
					ex.printStackTrace();
				}

			} catch (Exception ex) {
				Utilities.iError = ErrorList.MANUAL_ERROR;
				Utilities.Error = ex.getLocalizedMessage();
				Utilities.clearCredentials(false);
				ex.printStackTrace();
				TOKEN_PROFILE = null;
				gamer = null;
			}

		} else {
			Utilities.iError = ErrorList.NO_NETWORK;
			gamer = null;
		}

		return gamer;
	}

	/**
	 * Returns the signed-in user's played games with progress, from <tag>_games.json when it is
	 * non-empty and younger than refreshGamesInsideApp minutes (default 120). A refresh posts the
	 * activity token to /Activity/Summary and parses the reply twice: Gson builds the typed
	 * structure, and org.json reads each game's Progress object, which is keyed by gamertag and so
	 * cannot be mapped to a fixed Gson field. Any failure returns null with CANNOT_RETRIEVE_GAMES;
	 * offline returns the old cache with NO_NETWORK.
	 */
	public static ListGames getGames(String sGamerTag) {
		ListGames games = null;
		Utilities.iError = 0;
		games = Utilities.load(sGamerTag + "_games.json");

		long refreshGamesInsideApp = Long.parseLong(Utilities.getPreferenceString("refreshGamesInsideApp",
				"120"));
		if (games == null
				|| (games.getGames() == null || games.getGames().size() == 0)
				|| (refreshGamesInsideApp > 0 && Utilities.diffMinutes(games.getUpdateDate(), new Date()) > refreshGamesInsideApp)) {

			if (NetworkUtilities.isOnline()) {
				// getTokenGames fetches only while TOKEN_GAMES is null. It also resets iError to
				// 0, which is harmless here since this method has just set it to 0 and checked
				// that it is online.
				getTokenGames();
				String sURL = Utilities.getServerURL() + "/Activity/Summary";
				String sReferer = Utilities.getServerURL() + "/Activity?xr=shellnav";

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
				nameValuePairs.add(new BasicNameValuePair("__RequestVerificationToken", TOKEN_GAMES));
				String sHTML = "";
				try {
					// If PostData returns null, trim throws NullPointerException, which lands in
					// this catch and is reported like any other failed request.
					sHTML = HTTPGet.PostData(sURL, nameValuePairs, sReferer).trim();
					LogInternal.log("sHTML " + sHTML);
				} catch (Exception e) {
					Utilities.iError = ErrorList.CANNOT_RETRIEVE_GAMES;
					Utilities.clearCredentials(false);
					e.printStackTrace();
					return null;
				}

				DataGamesJSON data = null;
				if (sHTML != null) {
					try {
						data = new Gson().fromJson(sHTML, DataGamesJSON.class);
						JSONObject dataJSON = new JSONObject(sHTML);
						dataJSON = dataJSON.getJSONObject("Data");
						JSONArray gamesJSON = dataJSON.getJSONArray("Games");
						for (int i = 0; i < gamesJSON.length(); i++) {
							JSONObject gameJSON = gamesJSON.getJSONObject(i);
							JSONObject userJSON = gameJSON.getJSONObject("Progress");
							// Players[0] is taken as the signed-in user: each game's Progress
							// entry for that gamertag is copied into the Gson-built game at the
							// same index, so both parsers must see the Games array in the same
							// order. A game without an entry for that gamertag makes getJSONObject
							// throw, and the whole refresh fails.
							userJSON = userJSON.getJSONObject(data.getData().getPlayers()[0].getGamertag());
							data.getData().getGames()[i].getProgress().setAchievements( //
									userJSON.optInt("Achievements", 0));
							data.getData().getGames()[i].getProgress().setScore( //
									userJSON.optInt("Score", 0));
							data.getData().getGames()[i].getProgress().setLastPlayed( //
									userJSON.optString("LastPlayed", ""));
						}
					} catch (Exception ex) {
						Utilities.clearCredentials(false);
						Utilities.iError = ErrorList.CANNOT_RETRIEVE_GAMES;
						ex.printStackTrace();
						return null;
					}

					games = new ListGames();
					// Only the smaller of the player's game count and the array length is kept: a
					// game count of 40 with 32 games in the array keeps 32, while a count of 10
					// with 32 in the array keeps the first 10.
					int size = Math.min(data.getData().getPlayers()[0].getGameCount(), data.getData().getGames().length);

					for (int i = 0; i < size; i++) {
						DataGamesJSON.Game internalGame = data.getData().getGames()[i];

						Game g = new Game();
						g.setIdGame("" + internalGame.getId());
						g.setTitle(internalGame.getName());
						g.setImage(internalGame.getLargeBoxArt());
						g.setPoints(internalGame.getPossibleScore());
						g.setMyPoints(internalGame.getProgress().getScore());
						g.setAchievements(internalGame.getPossibleAchievements());
						g.setMyAchievements(internalGame.getProgress().getAchievements());
						g.setLastPlayed(Utilities.getJSONDate(internalGame.getProgress().getLastPlayed(), false));

						games.getGames().add(g);
					}

					LogInternal.error("games tiene: " + games.getGames().size());

					games.setUpdateDate(new Date());

					// An empty result is treated as a failed session rather than an empty list:
					// credentials are cleared and null is returned and saved.
					if (games.getGames().size() == 0) {
						Utilities.iError = ErrorList.CANNOT_RETRIEVE_GAMES;
						Utilities.clearCredentials(false);
						games = null;
					}

					// Update server Statistics
					if (Utilities.getPreferenceBoolean("UpdateStatistics", false)) {
						// Only games played after the stored lastPlayedGameTime are posted; with
						// no stored time (0) getLastPlayed receives null. After a post the stored
						// time moves to the newest play date. On a post with no stored time,
						// lastEarnedAchievement_<gameId> is reset to 0 for every posted game, so
						// getAchievements later posts all of their earned achievements. Any
						// failure here is only printed.
						try {
							long last = Utilities.getPreferenceLong("lastPlayedGameTime", 0);
							Date dLastPlayed = null;
							if (last > 0) {
								dLastPlayed = new Date(last);
								LogInternal.log("Ultimo juego jugado:" + dLastPlayed.toLocaleString());
							}
							LogInternal.log("DEBO ACTUALIZAR STATISTICS GAMES");
							ListGames postGames = games.getLastPlayed(dLastPlayed);
							if (postGames != null && postGames.getGames() != null && postGames.getGames().size() > 0) {
								String JSON = new Gson().toJson(postGames);
								LogInternal.log("Enviando JSON: " + JSON);
								HTTPGet.PostJSON("game", JSON, sGamerTag);
								LogInternal.log("LAST PLAYED GAMES: " + games.getLastPlayedDate());
								Utilities.setPreferenceLong("lastPlayedGameTime", games.getLastPlayedDate().getTime());
								if (dLastPlayed == null) {
									int sizeGames = postGames.getGames().size();
									for (int i = 0; i < sizeGames; i++) {
										Utilities.setPreferenceLong("lastEarnedAchievement_" + postGames.getGames()
												.get(i).getIdGame(), 0);
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// end update
					Utilities.save(games, sGamerTag + "_games.json");
				} else {
					Utilities.iError = ErrorList.CANNOT_RETRIEVE_GAMES;
					Utilities.clearCredentials(false);
					games = null;
				}
			} else {
				Utilities.iError = ErrorList.NO_NETWORK;
			}
		} else {
			LogInternal.log("YA TENGO JUEGOS HACE POCO");
		}

		return games;
	}

	/**
	 * Returns one game's achievements for the signed-in user, cached in
	 * <tag>_achievements_<gameId>.json and refreshed when missing, empty or older than
	 * refreshAchievementsInsideApp minutes (default 120). The refresh reads /Activity/Details,
	 * takes the JSON argument of the broker.publish(routes.activity.details.load, ...) call in its
	 * script, and, as in getGames, uses org.json for EarnDates, which is keyed by gamertag. New
	 * data is merged into the cached list by title rather than replacing it.
	 */
	public static ListAchievements getAchievements(String sGamerTag, String gameId) {

		ListAchievements achievements = null;

		Utilities.iError = 0;
		achievements = Utilities.load(sGamerTag + "_achievements_" + gameId + ".json");

		long refreshAchievementsInsideApp = Long.parseLong(Utilities.getPreferenceString("refreshAchievementsInsideApp",
				"120"));
		if (achievements == null
				|| (achievements.getAchievements() == null || achievements.getAchievements().size() == 0)
				|| (refreshAchievementsInsideApp > 0 && Utilities.diffMinutes(achievements.getUpdated(), new Date()) > refreshAchievementsInsideApp)) {

			if (NetworkUtilities.isOnline()) {
				String sURL = Utilities.getServerURL() + "/Activity/Details?titleId=" + gameId;
				String sHTML = HTTPGet.getStringURLWithCookies(sURL, Utilities.getServerURL() + "/Activity?xr=shellnav");

				if (sHTML != null) {
					sHTML = Parser.GetJScriptValue(sHTML, "broker.publish(routes.activity.details.load, ", "");
					LogInternal.error("ACHIEVEMENTS: " + sHTML);

					DataAchievementsJSON data = null;
					try {
						data = new Gson().fromJson(sHTML, DataAchievementsJSON.class);
						JSONObject dataJSON = new JSONObject(sHTML);
						JSONArray achievementsJSON = dataJSON.getJSONArray("Achievements");
						for (int i = 0; i < achievementsJSON.length(); i++) {
							JSONObject achievementJSON = achievementsJSON.getJSONObject(i);
							JSONObject userJSON = achievementJSON.getJSONObject("EarnDates");
							// optJSONObject gives null when the user has no EarnDates entry;
							// EarnedOn is then set to null and the achievement is treated as
							// locked below.
							userJSON = userJSON.optJSONObject(data.getPlayers()[0].getGamertag());
							if (userJSON != null) {
								data.getAchievements()[i].getEarnDates().setEarnedOn(
										userJSON.optString("EarnedOn", ""));
							} else {
								data.getAchievements()[i].getEarnDates().setEarnedOn(null);
							}
						}
					} catch (Exception ex) {
						Utilities.clearCredentials(false);
						Utilities.iError = ErrorList.CANNOT_RETRIEVE_GAMES;
						ex.printStackTrace();
						return null;
					}

					// The cached list is reused so the title merge below can update its entries in
					// place; a new list is made only when there was no cache.
					if (achievements == null) {
						achievements = new ListAchievements();
					}

					achievements.clearSecret();
					achievements.setInvalid(false);
					int iEarned = 0;
					int iScore = 0;
					Parser.setHTML(sHTML);
					int size = data.getAchievements().length;
					for (int i = 0; i < size; i++) {
						try {
							DataAchievementsJSON.Achievement internalAchievement = data.getAchievements()[i];
							Achievement t = new Achievement();
							t.setSecret(false);
							t.setIdGame(gameId);
							t.setIdAchievement(internalAchievement.getId() + "");
							t.setSecret(internalAchievement.isIsHidden());
							t.setDescription(internalAchievement.getDescription());
							t.setImage(internalAchievement.getTileUrl());
							t.setTitle(internalAchievement.getName());
							// Points start at 0 and take the achievement's score only when it is
							// earned, so iScore sums earned points alone: earned achievements
							// worth 10 and 20 plus a locked one worth 50 give iScore 30 and
							// iEarned 2.
							t.setPoints(0);
							if (internalAchievement.getEarnDates().getEarnedOn() != null) {
								t.setStatus(1);
								t.setPoints(internalAchievement.getScore());
								iScore += t.getPoints();
								iEarned++;
								t.setAquired(Utilities.getJSONDate(internalAchievement.getEarnDates().getEarnedOn(),
										false));
							}

							// Entries are matched by title. An existing entry is updated only when
							// the new one is earned, copying image, status, points and acquired
							// date; a locked match leaves the stored entry as it was, and stored
							// entries whose titles no longer appear are kept.
							int iPosition = achievements.getAchievementPosition(t.getTitle());

							if (iPosition == -1) {
								achievements.getAchievements().add(t);
							} else {
								if (t.getStatus() == 1) {
									achievements.getAchievements().get(iPosition).setImage(t.getImage());
									achievements.getAchievements().get(iPosition).setStatus(t.getStatus());
									achievements.getAchievements().get(iPosition).setPoints(t.getPoints());
									achievements.getAchievements().get(iPosition).setAquired(t.getAquired());
								}
							}
						} catch (Exception ex) {
							// A failure on one achievement skips only that entry; the rest of the
							// list is still built.
							ex.printStackTrace();
						}
					}

					// Earned and Score are set after Calculate, so these two totals come from the
					// loop above and replace whatever Calculate derived for them.
					achievements.Calculate();
					achievements.setEarned(iEarned);
					achievements.setScore(iScore);
					achievements.setUpdated(new Date());

					if (achievements.getAchievements().size() == 0) {
						Utilities.iError = ErrorList.CANNOT_RETRIEVE_ACHIEVEMENTS;
						Utilities.clearCredentials(false);
						achievements = null;
					}

					// Statistics: only achievements earned after lastEarnedAchievement_<gameId>
					// are posted, and 0 there (never posted, or reset by getGames) passes null to
					// getLastEarned. The post key is gamertag|gameId, and the stored time moves to
					// the newest earned date only after a successful post.
					if (Utilities.getPreferenceBoolean("UpdateStatistics", false)) {
						try {
							long last = Utilities.getPreferenceLong("lastEarnedAchievement_" + gameId, 0);
							Date dLastEarned = null;
							if (last == 0) {
								dLastEarned = null;
								LogInternal.log("Ultimo achievement ganado: NUNCA");
							} else {
								dLastEarned = new Date(last);
								LogInternal.log("Ultimo achievement ganado:" + dLastEarned.toLocaleString());
							}
							ListAchievements postAchievements = achievements.getLastEarned(dLastEarned);
							if (postAchievements != null && postAchievements.getAchievements() != null
									&& postAchievements.getAchievements().size() > 0) {
								String JSON = new Gson().toJson(postAchievements);
								LogInternal.log("Enviando JSON: " + JSON);
								HTTPGet.PostJSON("achievements", JSON, sGamerTag + "|" + gameId);
								Utilities.setPreferenceLong("lastEarnedAchievement_" + gameId, achievements
										.getLastEarnedDate().getTime());
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					Utilities.save(achievements, sGamerTag + "_achievements_" + gameId + ".json");
				} else {
					Utilities.iError = ErrorList.CANNOT_RETRIEVE_ACHIEVEMENTS;
					Utilities.clearCredentials(false);
					achievements = null;
				}
			} else {
				Utilities.iError = ErrorList.NO_NETWORK;
			}
		} else {
			LogInternal.log("YA TENGO ACHIEVEMENTS HACE POCO");
		}

		return achievements;
	}

	/**
	 * Returns the inbox, cached in <tag>_messages.json. It refreshes when the cache or its list is
	 * missing, when older than refreshMessagesInsideApp minutes (default 15), or when older than
	 * refreshTimeMessages divided by 60 with integer division: 900 gives 15, while 30 gives 0,
	 * which turns that second check off. Unlike the games cache, an empty cached list does not
	 * force a refresh by itself. Offline returns the old cache with NO_NETWORK.
	 */
	public static ListMessages getMessages(String sGamerTag) {
		ListMessages messages = null;
		Utilities.iError = 0;

		messages = Utilities.load(sGamerTag + "_messages.json");

		long refreshMessagesInsideApp = Long.parseLong(Utilities.getPreferenceString("refreshMessagesInsideApp",
				"15"));
		// The stored value is divided by 60 before being compared with minutes from diffMinutes.
		long refreshTimeMessages = Long.parseLong(Utilities.getPreferenceString("refreshTimeMessages", "0")) / 60;

		if (messages == null
				|| messages.getMessages() == null
				|| (refreshMessagesInsideApp > 0 && Utilities.diffMinutes(messages.getUpdateDate(), new Date()) > refreshMessagesInsideApp)
				|| (refreshTimeMessages > 0 && Utilities.diffMinutes(messages.getUpdateDate(), new Date()) > refreshTimeMessages)) {

			if (messages == null) {
				LogInternal.error("messages es null");
			} else {
				if (messages.getMessages() == null) {
					LogInternal.error("messages.getMessages() es null");
				} else if (messages.getMessages().size() == 0) {
					LogInternal.error("messages.getMessages().size == 0");
				}
				LogInternal.error("Date: " + Utilities.diffMinutes(messages.getUpdateDate(), new Date()));
			}

			if (NetworkUtilities.isOnline()) {
				if (messages == null || messages.getMessages() == null) {
					messages = new ListMessages();
				}
				// Every message returned by the server gets Keep set to true below, and only Keep
				// entries pass the filter at the end; cached messages not in this reply keep
				// whatever Keep value Init left them.
				messages.Init();
				String sURL = Utilities.getServerURL() + "/Messages?xr=shellnav";

				String sHTML = HTTPGet.getStringURLWithCookies(sURL, Utilities.getServerURL() + "/Profile");
				if (sHTML != null) {
					// The same page supplies both the send token and the inbox data, so
					// TOKEN_MESSAGES is refreshed on every online fetch.
					TOKEN_MESSAGES = Parser.GetTagValue(sHTML, "input", "value", "twistContainer", null);
					LogInternal.error("TOKEN MENSAJES: " + TOKEN_MESSAGES);
					// The value assigned to var mc in the page script holds the inbox JSON that
					// Gson parses below.
					sHTML = Parser.GetJScriptMessagesValue(sHTML, "var mc = ", "");
					LogInternal.error("MESSAGES: " + sHTML);

					DataMessagesJSON data = null;
					try {
						data = new Gson().fromJson(sHTML, DataMessagesJSON.class);
					} catch (Exception ex) {
						Utilities.clearCredentials(false);
						Utilities.iError = ErrorList.CANNOT_RETRIEVE_MESSAGES;
						ex.printStackTrace();
						return null;
					}

					/* Obtengo Mensajes */
					if (data != null && data.getData() != null && data.getData().getMessages() != null) {
						// Messages and friend requests are merged into the cached list by id: an
						// existing entry is updated in place and a new one is appended. State
						// encodes the row kind: -1 for an unread message, 1 for a read one, 0 for
						// a friend request.
						int size = data.getData().getMessages().length;
						for (int i = 0; i < size; i++) {
							try {
								DataMessagesJSON.Message internalMessage = data.getData().getMessages()[i];

								int iPosition = messages.getMessagePosition(internalMessage.getId());
								LogInternal.error("EL MSG POS: " + iPosition);
								Message m;
								// Nuevo??
								if (iPosition == -1) {
									m = new Message();
								} else {
									m = messages.getMessages().get(iPosition);
								}

								m.setId(internalMessage.getId());
								m.setKeep(true);
								m.setState(-1);
								m.setRead(false);
								// Leido??
								if (internalMessage.isHasBeenRead()) {
									LogInternal.log("Leido: " + internalMessage.getId());
									m.setState(1);
									m.setRead(true);
								} else {
									// The excerpt is copied only for unread messages here, so a
									// read message already in the list keeps its stored text; a
									// message new to the list gets the excerpt further down either
									// way.
									m.setMessage(internalMessage.getExcerpt() + "...");
								}

								m.setImage(internalMessage.getGamerPic());
								m.setGamerTag(internalMessage.getFrom());
								m.setFecha(Utilities.getJSONDate(internalMessage.getSentTime(), false));

								if (internalMessage.isHasVoice()) {
									m.setAudio(true);
									m.setAdditionalData("FIXME");
								}

								if (internalMessage.isHasImage()) {
									m.setPicture(true);
									m.setAdditionalData("FIXME");
								}

								// The position is looked up again by id after the object is
								// filled: an existing message is written back at the same index,
								// and a new one is appended with its excerpt.
								iPosition = messages.getMessagePosition(m.getId());
								if (iPosition == -1) {
									m.setMessage(internalMessage.getExcerpt() + "...");
									messages.getMessages().add(m);
								} else {
									messages.getMessages().set(iPosition, m);
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}

						// Friend requests use the same merge with state 0 and a fixed text in
						// place of an excerpt.
						size = data.getData().getFriendRequests().length;
						for (int i = 0; i < size; i++) {
							try {
								DataMessagesJSON.Message internalMessage = data.getData().getFriendRequests()[i];

								int iPosition = messages.getMessagePosition(internalMessage.getId());
								LogInternal.error("EL MSG POS: " + iPosition);
								Message m;
								// Nuevo??
								if (iPosition == -1) {
									m = new Message();
								} else {
									m = messages.getMessages().get(iPosition);
								}

								m.setId(internalMessage.getId());
								m.setKeep(true);
								m.setState(0);
								m.setRead(false);

								m.setImage(internalMessage.getGamerPic());
								m.setGamerTag(internalMessage.getFrom());
								m.setFecha(Utilities.getJSONDate(internalMessage.getSentTime(), false));
								m.setMessage("sent you a friend request");
								iPosition = messages.getMessagePosition(m.getId());
								if (iPosition == -1) {
									messages.getMessages().add(m);
								} else {
									messages.getMessages().set(iPosition, m);
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}

					// Filter step: only messages with Keep set are copied into the new list that
					// becomes the stored inbox.
					ListMessages mNewMessages = new ListMessages();
					ArrayList<Message> _messages = messages.getMessages();
					for (int iK = 0; iK < _messages.size(); iK++) {
						if (_messages.get(iK).Keep()) {
							mNewMessages.getMessages().add(_messages.get(iK));
						}
					}
					_messages = mNewMessages.getMessages();

					// Collections.sort is stable, so sorting first by id and then with
					// comparatorMessages leaves messages that comparatorMessages treats as equal
					// in id order.
					Collections.sort(_messages, Comparators.comparatorMessagesId);
					Collections.sort(_messages, Comparators.comparatorMessages);
					messages.setMessages(_messages);
					messages.calculate();
					messages.setUpdateDate(new Date());
					Utilities.save(messages, sGamerTag + "_messages.json");
					Utilities.iError = 0;
					LogInternal.log("Unread: " + messages.getUnRead());
				} else {
					Utilities.iError = ErrorList.CANNOT_RETRIEVE_MESSAGES;
					Utilities.clearCredentials(false);
					messages = null;
				}

			} else {
				Utilities.iError = ErrorList.NO_NETWORK;
			}
		} else {
			LogInternal.log("YA TENGO MENSAJES HACE POCO " + messages.getMessages().size());
		}

		return messages;
	}

	/**
	 * Copies one entry of the friends JSON into the given Gamer and returns the same object;
	 * getFriends uses it for current friends and for both kinds of request. It marks the gamer as
	 * a current friend to keep, with state -1 when online and 1 otherwise, clears the pending,
	 * waiting and header flags, and blanks a presence text containing Unavailable. Callers then
	 * override waiting, pending and state for request rows.
	 */
	private static Gamer setGamer(Gamer g, DataFriendsJSON.Friend friend) {
		g.setGamerTag(friend.getGamertag());
		g.setGamerPic(friend.getLargeGamerTileUrl());
		g.setBodyGamerPic("http://avatar.xboxlive.com/avatar/" + Parser.NoSpaces(g.getGamerTag())
				+ "/avatar-body.png");
		g.setGamerScore("" + friend.getGamerscore());
		g.setCurrentFriend(true);
		g.setState(1);
		g.setKeep(true);
		g.setOnline(friend.isIsOnline() ? "1" : "0");
		g.setPending(false);
		g.setWaiting(false);
		if (g.isOnline()) {
			g.setState(-1);
		}
		g.setPlaying(friend.getPresence());
		if (g.getPlaying().indexOf("Unavailable") != -1) {
			g.setPlaying("");
		}
		g.setUpdateDate(new Date());
		g.setHeaderOffline(false);
		g.setHeaderOnline(false);
		g.setHeaderPending(false);
		return g;
	}

	/**
	 * Returns the signed-in user's friends, cached in <tag>_friends.json, with the same refresh
	 * rules as getMessages (default 15 minutes, plus refreshTimeFriends divided by 60), except
	 * that an empty cached list also forces a refresh. Current friends, outgoing requests
	 * (waiting, state 0) and incoming requests (pending, state 0) are merged into one list by
	 * gamertag; a gamertag in several arrays ends with the flags of the last array handled,
	 * incoming. A reply with no current friends counts as a failure: credentials are cleared and
	 * null is returned.
	 */
	public static ListFriends getFriends(String sGamerTag) {
		ListFriends friends = null;
		Utilities.iError = 0;
		friends = Utilities.load(sGamerTag + "_friends.json");

		long refreshFriendsInsideApp = Long.parseLong(Utilities.getPreferenceString("refreshFriendsInsideApp",
				"15"));
		long refreshTimeFriends = Long.parseLong(Utilities.getPreferenceString("refreshTimeFriends", "0")) / 60;

		if (friends == null
				|| (friends.getFriends() == null || friends.getFriends().size() == 0)
				|| (refreshFriendsInsideApp > 0 && Utilities.diffMinutes(friends.getUpdateDate(), new Date()) > refreshFriendsInsideApp)
				|| (refreshTimeFriends > 0 && Utilities.diffMinutes(friends.getUpdateDate(), new Date()) > refreshTimeFriends)) {

			if (friends == null) {
				LogInternal.error("friends es null");
			} else {
				if (friends.getFriends() == null) {
					LogInternal.error("friends.getFriends() es null");
				} else if (friends.getFriends().size() == 0) {
					LogInternal.error("friends.getFriends().size == 0");
				}
				LogInternal.error("Date: " + Utilities.diffMinutes(friends.getUpdateDate(), new Date()));
			}

			if (NetworkUtilities.isOnline()) {
				if (friends == null || friends.getFriends() == null) {
					friends = new ListFriends();
				}

				getTokenFriends();
				String sURL = Utilities.getServerURL() + "/Friends/List";
				String sReferer = Utilities.getServerURL() + "/Friends";

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
				nameValuePairs.add(new BasicNameValuePair("__RequestVerificationToken", TOKEN_FRIENDS));
				String sHTML = "";
				try {
					sHTML = HTTPGet.PostData(sURL, nameValuePairs, sReferer).trim();
					LogInternal.log("sHTML " + sHTML);
				} catch (Exception e) {
					Utilities.iError = ErrorList.CANNOT_RETRIEVE_FRIENDS;
					Utilities.clearCredentials(false);
					e.printStackTrace();
					return null;
				}

				DataFriendsJSON data = null;
				try {
					data = new Gson().fromJson(sHTML, DataFriendsJSON.class);
				} catch (Exception ex) {
					Utilities.clearCredentials(false);
					Utilities.iError = ErrorList.CANNOT_RETRIEVE_FRIENDS;
					ex.printStackTrace();
					return null;
				}

				if (data != null && data.getData() != null && data.getData().getFriends() != null
						&& data.getData().getFriends().length > 0) {
					// setGamer gives every gamer in this reply Keep true, so after Init only
					// gamers present in the reply, or left with Keep set by Init, pass the filter
					// below.
					friends.Init();
					for (int k = 0; k < data.getData().getFriends().length; k++) {
						int iPosition = friends.getFriendPosition(data.getData().getFriends()[k].getGamertag());
						Gamer g;
						if (iPosition == -1) {
							g = new Gamer();
						} else {
							g = friends.getFriends().get(iPosition);
						}
						g = setGamer(g, data.getData().getFriends()[k]);
						if (iPosition == -1) {
							friends.getFriends().add(g);
						} else {
							friends.getFriends().set(iPosition, g);
						}
					}
					// Outgoing requests reuse setGamer and then become waiting rows with state 0.
					for (int k = 0; k < data.getData().getOutgoing().length; k++) {
						int iPosition = friends.getFriendPosition(data.getData().getOutgoing()[k].getGamertag());
						Gamer g;
						if (iPosition == -1) {
							g = new Gamer();
						} else {
							g = friends.getFriends().get(iPosition);
						}
						g = setGamer(g, data.getData().getOutgoing()[k]);
						g.setWaiting(true);
						g.setState(0);
						if (iPosition == -1) {
							friends.getFriends().add(g);
						} else {
							friends.getFriends().set(iPosition, g);
						}
					}
					for (int k = 0; k < data.getData().getIncoming().length; k++) {
						int iPosition = friends.getFriendPosition(data.getData().getIncoming()[k].getGamertag());
						Gamer g;
						if (iPosition == -1) {
							g = new Gamer();
						} else {
							g = friends.getFriends().get(iPosition);
						}
						g = setGamer(g, data.getData().getIncoming()[k]);
						g.setPending(true);
						g.setState(0);
						if (iPosition == -1) {
							friends.getFriends().add(g);
						} else {
							friends.getFriends().set(iPosition, g);
						}
					}
					LogInternal.log("Voy por aca de amigos");

					ListFriends mNewFriends = new ListFriends();
					ArrayList<Gamer> _friends = friends.getFriends();
					for (int iK = 0; iK < _friends.size(); iK++) {
						if (_friends.get(iK).Keep()) {
							mNewFriends.getFriends().add(_friends.get(iK));
						}
					}

					_friends = mNewFriends.getFriends();
					// The kept friends are sorted with comparatorFriends before Calculate runs, so
					// whatever totals Calculate derives, such as the online count logged in the
					// cache branch, come from the final list.
					Collections.sort(_friends, Comparators.comparatorFriends);
					friends.setFriends(_friends);

					friends.Calculate();
					friends.setUpdateDate(new Date());

					Utilities.save(friends, sGamerTag + "_friends.json");
					Utilities.iError = 0;

					// Statistics are sent at most once a day
					if (Utilities.getPreferenceBoolean("UpdateStatisticsFriends", false)
							&& (Utilities.diffMinutes(new Date(Utilities.getPreferenceLong("lastTimeSentFriends", 0)),
									new Date()) > 1440)) {
						// lastTimeSentFriends is written only after PostJSON returns, so a post
						// that throws is tried again on the next refresh instead of waiting
						// another day.
						try {
							String JSON = new Gson().toJson(friends);
							LogInternal.log("Enviando JSON: " + JSON);
							HTTPGet.PostJSON("friends", JSON, sGamerTag);
							Utilities.setPreferenceLong("lastTimeSentFriends", new Date().getTime());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else {
					Utilities.iError = ErrorList.CANNOT_RETRIEVE_FRIENDS;
					Utilities.clearCredentials(false);
					friends = null;
				}

			} else {
				Utilities.iError = ErrorList.NO_NETWORK;
			}
		} else {
			LogInternal.log("YA TENGO AMIGOS HACE POCO " + friends.getFriends().size());
			LogInternal.log("YA TENGO AMIGOS HACE POCO " + friends.getOnline());
		}
		return friends;
	}

	/**
	 * Fills a gamer's picture, Gold flag and last played game images from the public gamercard
	 * page, using the plain getStringURL rather than the cookie-carrying call. Offline leaves the
	 * gamer untouched and sets NO_NETWORK; a null page leaves the fields as they were but still
	 * stamps UpdateGames.
	 */
	public static Gamer getGamerCard(Gamer friend) {
		Utilities.iError = 0;
		if (NetworkUtilities.isOnline()) {

			String sURL = "http://gamercard.xbox.com/" + Utilities.getCountryCode() + "/"
					+ Parser.NoSpaces(friend.getGamertag()) + ".card";
			String sPage = HTTPGet.getStringURL(sURL);
			LogInternal.log("CARD: " + sPage, Log.WARN);
			if (sPage != null) {
				friend.setGamerPic(Parser.GetImage(sPage, "Gamertag", null));
				// Detecto si es SILVER o GOLD

				if (sPage.indexOf("XbcGamercard Silver") != -1) {
					// Gold is true for any page that lacks the XbcGamercard Silver marker,
					// including a page that is missing the card.
					friend.setGold(false);
				} else {
					friend.setGold(true);
				}

				LogInternal.log("GamerPic es:" + friend.getGamerPic());
				ArrayList<String> sGames = new ArrayList<String>();

				// Same PlayedGames and compareTo scan as in getGamer: move 10 characters past the
				// start of each marker and take the next image as a game tile.
				int iInicio = sPage.indexOf("PlayedGames");
				if (iInicio != -1) {
					sPage = sPage.substring(iInicio);
					iInicio = sPage.indexOf("compareTo");
					while (iInicio != -1) {
						sPage = sPage.substring(iInicio + 10);
						String sGameImage = Parser.GetImage(sPage, null, null);
						sGames.add(sGameImage);
						iInicio = sPage.indexOf("compareTo");
					}
				}

				friend.setLastGames(sGames);
			}
			friend.setUpdateGames(new Date());
		} else {
			Utilities.iError = ErrorList.NO_NETWORK;
		}
		return friend;
	}

	/**
	 * Returns the game catalog from the app server, cached in games_list.json for up to 1440
	 * minutes (one day). When the cache is old it first asks for the server's game count; if the
	 * count matches gamesQty and a cache exists, the file is reloaded instead of downloading the
	 * list. The new count is stored in gamesQty before the comparison, so the next check compares
	 * against it. Offline returns the cache, possibly null, with NO_NETWORK.
	 */
	public static ListGames getGamesList(String sGamerTag) {
		ListGames games = null;

		Utilities.iError = 0;
		games = Utilities.load("games_list.json");

		if (games == null || (games.getGames() == null || games.getGames().size() == 0)
				|| Utilities.diffMinutes(games.getUpdateDate(), new Date()) > 1440) {
			if (NetworkUtilities.isOnline()) {
				LogInternal.log("En el thread de games");
				if (games == null) {
					LogInternal.log("con games = null");
				}
				int iCantidad = Utilities.getPreferenceInt("gamesQty", 0);

				String JSON = HTTPGet.getStringURL(Utilities.getString(R.string.url_gamesListCount) + "&pi="
						+ Utilities.getPhoneInfo());
				LogInternal.log("Juegos: " + JSON);
				int iNuevacantidad;
				try {
					iNuevacantidad = Integer.parseInt(JSON.trim());
					Utilities.setPreferenceInt("gamesQty", iNuevacantidad);
					// With 120 stored and 120 returned, the value stays 120 and the cache is
					// reloaded; 125 returned turns it into -1 and the full list is downloaded. A
					// null or non-numeric reply throws in parseInt and also gives -1.
					if (iNuevacantidad != iCantidad) {
						iNuevacantidad = -1;
					}
				} catch (Exception ex) {
					iNuevacantidad = -1;
					ex.printStackTrace();
				}

				// -1 means the list changed on the server or its count could not be read
				if (iNuevacantidad != -1 && games != null) {
					// The reload reads the same old file, so its update date is not refreshed and
					// the count is checked again on each later call until it changes.
					games = Utilities.load("games_list.json");
					if (games == null) {
						Utilities.iError = ErrorList.CANNOT_RETRIEVE_GAMES;
					}
				} else {
					String sURL = Utilities.getString(R.string.url_gamesList);
					JSON = HTTPGet.getStringURL(sURL + "&pi=" + Utilities.getPhoneInfo() + "&m="
							+ Utilities.installedFrom);
					// The reply is a bare JSON array, so a TypeToken for ArrayList<Game> gives
					// Gson the element type. Gson returns null for a null body, and the saved list
					// then holds null games.
					Type game = new TypeToken<ArrayList<Game>>() {}.getType();
					ArrayList<Game> gamesList = new Gson().fromJson(JSON, game);
					games = new ListGames();
					games.setUpdateDate(new Date());
					games.setGames(gamesList);
					Utilities.save(games, "games_list.json");
				}
			} else {
				Utilities.iError = ErrorList.NO_NETWORK;
			}
		}

		return games;
	}

	/**
	 * Returns the app server's achievement catalog for one game, cached in
	 * <gameId>_achievements_list.json, which does not depend on the gamertag. It is downloaded
	 * again when missing, empty, marked invalid or older than 1440 minutes; offline returns the
	 * cache, possibly null, with NO_NETWORK.
	 */
	public static ListAchievements getAchievementsList(String sGamerTag, String gameId) {
		ListAchievements achievements = null;
		Utilities.iError = 0;
		achievements = Utilities.load(gameId + "_achievements_list.json");

		if (achievements == null
				|| achievements.getAchievements() == null
				|| achievements.isInvalid()
				|| (achievements.getAchievements() != null && achievements.getAchievements().size() == 0)
				|| Utilities.diffMinutes(achievements.getUpdated(), new Date()) > 1440) {

			if (NetworkUtilities.isOnline()) {
				LogInternal.log("En el thread de achievements");
				LogInternal.log("con achievements = null");

				String sURL = Utilities.getString(R.string.url_trophiesList) + gameId + "&pi="
						+ Utilities.getPhoneInfo();
				String JSON = HTTPGet.getStringURL(sURL + "&m=" + Utilities.installedFrom);

				Type achievement = new TypeToken<ArrayList<Achievement>>() {}.getType();

				ArrayList<Achievement> achievementsList = new Gson().fromJson(JSON, achievement);

				achievements = new ListAchievements();
				achievements.setUpdated(new Date());
				achievements.setAchievements(achievementsList);
				Utilities.save(achievements, gameId + "_achievements_list.json");

			} else {
				Utilities.iError = ErrorList.NO_NETWORK;
			}
		}

		return achievements;
	}

	/**
	 * Fetches feedback answers newer than minFeedbackId (default -1) and puts them in front of the
	 * cached feedback.json list. Offline returns the cache, possibly null, with NO_NETWORK.
	 */
	public static ArrayList<FeedbackItem> getFeedbackItems(String sGamerTag) {
		Utilities.iError = 0;

		Type feedback = new TypeToken<ArrayList<FeedbackItem>>() {}.getType();
		ArrayList<FeedbackItem> items = Utilities.load("feedback.json");
		ArrayList<FeedbackItem> news = null;

		if (NetworkUtilities.isOnline()) {
			LogInternal.log("En el thread de feedback");
			LogInternal.log("con feedback = null");

			int iIdMin = Utilities.getPreferenceInt("minFeedbackId", -1);

			String sURL = Utilities.getString(R.string.url_feedbackAnswers) + "?id=" + iIdMin;
			String JSON = HTTPGet.getStringURL(sURL + "&m=" + Utilities.installedFrom);
			news = new Gson().fromJson(JSON, feedback);

			if (items == null) {
				items = new ArrayList<FeedbackItem>();
			}

			if (news != null) {
				items.addAll(0, news);
			}

			// The first id in the merged list becomes the next minimum: cached ids 7 and 5 plus
			// new ids 10 and 9 give 10, 9, 7, 5 and store 10. With no items at all the old value
			// is stored again.
			if (items.size() > 0) {
				iIdMin = items.get(0).getId();
			}
			Utilities.setPreferenceInt("minFeedbackId", iIdMin);
			Utilities.save(items, "feedback.json");

		} else {
			Utilities.iError = ErrorList.NO_NETWORK;
		}

		return items;
	}

	/**
	 * Posts the text with the app's package name and version name to the feedback URL; if the
	 * package info cannot be read both are sent as empty strings. No network check is made,
	 * failures are only printed and no error code is set.
	 */
	public static void sendFeedBack(String sTexto) {
		String sAPP = "";
		String sVersion = "";
		PackageManager pm = ctx.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);
			sAPP = pi.packageName;
			sVersion = pi.versionName;
		} catch (Exception ex) {

		}
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		nameValuePairs.add(new BasicNameValuePair("app", sAPP));
		nameValuePairs.add(new BasicNameValuePair("version", sVersion));
		nameValuePairs.add(new BasicNameValuePair("text", sTexto));
		try {
			HTTPGet.PostData(Utilities.getString(R.string.url_feedback), nameValuePairs, null).trim();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Downloads the user's events and saves them to user_events.json. Offline returns null with
	 * NO_NETWORK instead of the saved file.
	 */
	public static ArrayList<UserEvent> getUserEvents(String GamerTag) {
		Utilities.iError = 0;
		Type eventType = new TypeToken<ArrayList<UserEvent>>() {}.getType();
		ArrayList<UserEvent> events = null;
		if (NetworkUtilities.isOnline()) {
			LogInternal.log("En el thread de userevents");
			String sURL = Utilities.getString(R.string.url_userEvents) + "&id=" + Parser.NoSpaces(GamerTag);
			String JSON = HTTPGet.getStringURL(sURL + "&m=" + String.valueOf(Utilities.installedFrom));
			LogInternal.log("antes de google");
			events = new Gson().fromJson(JSON, eventType);
			LogInternal.log("despues de google");
			Utilities.save(events, "user_events.json");
		} else {
			Utilities.iError = ErrorList.NO_NETWORK;
		}
		return events;
	}

	/**
	 * paramaters is a ready-made query fragment appended after an ampersand, passed through
	 * NoSpaces like the gamertag. The response is ignored, so a failed request sets no error code
	 * here.
	 */
	public static void addEvent(String GamerTag, String paramaters) {
		Utilities.iError = 0;
		if (NetworkUtilities.isOnline()) {
			String sURL = Utilities.getString(R.string.url_userAddEvent) + "&id=" + Parser.NoSpaces(GamerTag) + "&"
					+ Parser.NoSpaces(paramaters);
			HTTPGet.getStringURL(sURL + "&m=" + String.valueOf(Utilities.installedFrom));
		} else {
			Utilities.iError = ErrorList.NO_NETWORK;
		}
	}

	/**
	 * Same GET pattern as addEvent, sending the event id in e; the response is not read.
	 */
	public static void deleteEvent(String GamerTag, String eventId) {
		Utilities.iError = 0;
		if (NetworkUtilities.isOnline()) {
			String sURL = Utilities.getString(R.string.url_userDeleteEvent) + "&id=" + Parser.NoSpaces(GamerTag)
					+ "&e=" + eventId;
			HTTPGet.getStringURL(sURL + "&m=" + String.valueOf(Utilities.installedFrom));
		} else {
			Utilities.iError = ErrorList.NO_NETWORK;
		}
	}

	/**
	 * Same GET pattern, adding the gamer picture URL as p; the picture is appended without
	 * NoSpaces, unlike the gamertag.
	 */
	public static void registerEvent(String GamerTag, String GamerPic, String eventId) {
		Utilities.iError = 0;
		if (NetworkUtilities.isOnline()) {
			String sURL = Utilities.getString(R.string.url_userRegisterEvent) + "&id=" + Parser.NoSpaces(GamerTag)
					+ "&e=" + eventId + "&p=" + GamerPic;
			HTTPGet.getStringURL(sURL + "&m=" + String.valueOf(Utilities.installedFrom));
		} else {
			Utilities.iError = ErrorList.NO_NETWORK;
		}
	}

	/**
	 * Same GET pattern as deleteEvent against the unregister URL; the response is not read.
	 */
	public static void unregisterEvent(String GamerTag, String eventId) {
		Utilities.iError = 0;
		if (NetworkUtilities.isOnline()) {
			String sURL = Utilities.getString(R.string.url_userUnRegisterEvent) + "&id=" + Parser.NoSpaces(GamerTag)
					+ "&e=" + eventId;
			HTTPGet.getStringURL(sURL + "&m=" + String.valueOf(Utilities.installedFrom));
		} else {
			Utilities.iError = ErrorList.NO_NETWORK;
		}
	}

	/**
	 * Two GETs: the first returns a seed that Utilities.generateCode turns into a code, and the
	 * second request sends that code with the gamertag, phone info and install source. A null
	 * reply, a reply of [] and the offline case are each replaced by one built-in item whose
	 * description is the service-down string, so the list has one entry to show; offline also sets
	 * NO_NETWORK.
	 */
	public static ArrayList<GiveAwayItem> getGiveAwayItems(String GamerTag) {
		Utilities.iError = 0;
		ArrayList<GiveAwayItem> items = null;
		Type giveaway = new TypeToken<ArrayList<GiveAwayItem>>() {}.getType();
		String sJSON;
		if (NetworkUtilities.isOnline()) {
			LogInternal.log("En el thread de giveaway");
			String sURL = Utilities.getString(R.string.url_giveAway);
			String sSeed = HTTPGet.getStringURL(sURL);
			String sCode = Utilities.generateCode(sSeed);
			sURL = Utilities.getString(R.string.url_giveAway) + "?code=" + sCode + "&id=" + Parser.NoSpaces(GamerTag);
			sJSON = HTTPGet.getStringURL(sURL + "&m=" + String.valueOf(Utilities.installedFrom) + "&pi="
					+ Utilities.getPhoneInfo());
			if (sJSON == null || sJSON.trim().equalsIgnoreCase("[]")) {
				sJSON = "[{\"Fecha\":\"/Date(1281314674690-0300)/\",\"Imagen\":\"\",\"Code\":\"XXXXX-XXXXX-XXXXX-XXXXX-XXXXX\",\"Description\":\""
						+ Utilities.getString(R.string.res_service_down) + "\"}]";
			}
			LogInternal.log("antes de google: " + sJSON);
			items = new Gson().fromJson(sJSON, giveaway);
			LogInternal.log("despues de google");
		} else {
			sJSON = "[{\"Fecha\":\"/Date(1281314674690-0300)/\",\"Imagen\":\"\",\"Code\":\"XXXXX-XXXXX-XXXXX-XXXXX-XXXXX\",\"Description\":\""
					+ Utilities.getString(R.string.res_service_down) + "\"}]";
			items = new Gson().fromJson(sJSON, giveaway);
			Utilities.iError = ErrorList.NO_NETWORK;
		}
		return items;
	}

	/**
	 * Runs getTokenMessagesSync on a new thread and returns at once; TOKEN_MESSAGES and iError are
	 * written only when that thread finishes.
	 */
	public static void getTokenMessages() {
		Thread t1 = new Thread(new Runnable() {

			public void run() {
				getTokenMessagesSync();
			}
		});
		t1.start();
	}

	/**
	 * Reads the token from the messages page input marked twistContainer, only while
	 * TOKEN_MESSAGES is null; a failed page read leaves it null.
	 */
	public static void getTokenMessagesSync() {
		Utilities.iError = 0;
		LogInternal.error("getting token for message");
		if (NetworkUtilities.isOnline()) {
			if (TOKEN_MESSAGES == null) {
				String sURLToken = Utilities.getServerURL() + "/Messages?xr=shellnav";
				String sHTML = HTTPGet.getStringURLWithCookies(sURLToken);
				if (sHTML != null) {
					TOKEN_MESSAGES = Parser.GetTagValue(sHTML, "input", "value", "twistContainer", null);
				}
				LogInternal.log("Token: " + TOKEN_MESSAGES);
			}
		} else {
			Utilities.iError = ErrorList.NO_NETWORK;
		}
	}

	/**
	 * Background version of the profile token fetch that updateProfile also does inline; it
	 * returns before the token is set, and iError is written from that other thread.
	 */
	public static void getTokenProfile() {
		Thread t1 = new Thread(new Runnable() {

			public void run() {
				Utilities.iError = 0;
				if (NetworkUtilities.isOnline()) {
					if (TOKEN_PROFILE == null) {
						String sURLToken = Utilities.getServerURL() + "/MyXbox/GamerProfile";
						String sHTML = HTTPGet.getStringURLWithCookies(sURLToken);
						if (sHTML != null) {
							TOKEN_PROFILE = Parser.GetTagValue(sHTML, "input", "value", "profile-form", null);
						}
						LogInternal.log("Token: " + TOKEN_PROFILE);
					}
				} else {
					Utilities.iError = ErrorList.NO_NETWORK;
				}
			}
		});
		t1.start();
	}

	/**
	 * Synchronous: reads the token from the /Friends page input marked class="friends", only while
	 * none is cached.
	 */
	public static void getTokenFriends() {
		Utilities.iError = 0;
		if (NetworkUtilities.isOnline()) {
			if (TOKEN_FRIENDS == null) {
				String sURLToken = Utilities.getServerURL() + "/Friends";
				String sHTML = HTTPGet.getStringURLWithCookies(sURLToken);
				if (sHTML != null) {
					TOKEN_FRIENDS = Parser.GetTagValue(sHTML, "input", "value", "class=\"friends\"", null);
				}
				LogInternal.log("Token: " + TOKEN_FRIENDS);
			}
		} else {
			Utilities.iError = ErrorList.NO_NETWORK;
		}

	}

	/**
	 * Synchronous: TOKEN_GAMES comes from the activity page input marked twistContainer, fetched
	 * only while it is null. The messages page uses the same marker, but the two tokens are cached
	 * in separate fields.
	 */
	public static void getTokenGames() {
		Utilities.iError = 0;
		if (NetworkUtilities.isOnline()) {
			if (TOKEN_GAMES == null) {
				String sURLToken = Utilities.getServerURL() + "/Activity?xr=shellnav";
				String sHTML = HTTPGet.getStringURLWithCookies(sURLToken);
				if (sHTML != null) {
					TOKEN_GAMES = Parser.GetTagValue(sHTML, "input", "value", "twistContainer", null);
				}
				LogInternal.log("Token: " + TOKEN_GAMES);
			}
		} else {
			Utilities.iError = ErrorList.NO_NETWORK;
		}
	}

	/**
	 * Posts a friend action to the given path on the Xbox site, so URL must start with a slash,
	 * sending the friends token and the target gamertag. Returns the view string of the JSON
	 * reply, or null. Invalid cookies give WRONG_USER without any request, and a reply lacking a
	 * view field returns null with iError still 0.
	 */
	public static String setActionUser(String URL, String GamerTag) {
		Utilities.iError = 0;
		String result;
		if (NetworkUtilities.isOnline()) {
			// Verifico las cookies
			if (HTTPGet.validCookies()) {

				String sURL = "http://live.xbox.com" + URL;
				getTokenFriends();
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("__RequestVerificationToken", TOKEN_FRIENDS));
				nameValuePairs.add(new BasicNameValuePair("gamerTag", GamerTag));
				try {
					result = HTTPGet.PostData(sURL, nameValuePairs, null);
					LogInternal.log(result + "<----------");
					// optString with a null fallback returns null when the reply has no view
					// field; a reply that is not JSON throws and becomes MANUAL_ERROR.
					result = new JSONObject(result).optString("view", null);
				} catch (Exception ex) {
					Utilities.iError = ErrorList.MANUAL_ERROR;
					Utilities.Error = ex.getLocalizedMessage();
					result = null;
					ex.printStackTrace();
				}
			} else {
				result = null;
				Utilities.iError = ErrorList.WRONG_USER;
			}
		} else {
			result = null;
			Utilities.iError = ErrorList.NO_NETWORK;
		}
		return result;
	}

	/**
	 * Sends m to each recipient in its GamerTagTo list and returns the Success flag of the JSON
	 * reply. On failure with retry set it checks the cookies, logs in again when they are invalid,
	 * then drops and refetches the token and calls itself once with retry false, so at most two
	 * posts are made. When the send fails, iError becomes MANUAL_ERROR, replacing any code
	 * loginUser set, and Error holds the server's Status text or the not-sent string.
	 */
	public static boolean sendMessage(Message m, boolean retry) {
		String sURL = Utilities.getServerURL() + "/Messages/SendMessage";
		String sReferer = Utilities.getServerURL() + "/Messages?xr=shellnav#";
		getTokenMessagesSync();
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("message", m.getMessage()));
		// Recipients are split on semicolons and trimmed: "a; b" posts recipients a and b.
		// String.split drops trailing empty strings, so a trailing semicolon adds no blank
		// recipient.
		String[] sGamerTags = m.getGamerTagTo().split(";");
		for (int i = 0; i < sGamerTags.length; i++) {
			nameValuePairs.add(new BasicNameValuePair("recipients", sGamerTags[i].trim()));
			LogInternal.log(sGamerTags[i]);
		}
		nameValuePairs.add(new BasicNameValuePair("__RequestVerificationToken", TOKEN_MESSAGES));
		boolean bResp;
		JSONObject resp = null;
		try {
			DataManager.sendBroadCast("xbox_broadcast_message", Utilities.getString(R.string.res_SendingMessage),
					"scheme_xbox_lite");
			String sJSON = HTTPGet.PostData(sURL, nameValuePairs, sReferer);
			LogInternal.log("Resultado Mensaje: " + sJSON);
			resp = new JSONObject(sJSON);
			bResp = resp.optBoolean("Success", false);
		} catch (Exception e) {
			bResp = false;
			e.printStackTrace();
		}
		if (!bResp) {
			if (retry) {
				DataManager.sendBroadCast("xbox_broadcast_message", Utilities.getString(R.string.res_SendingMessage),
						"scheme_xbox_lite");
				// Si no se a podido enviar el mensaje vuelvo a reintentar, primero valido las cookies
				LogInternal.log("Valid Cookies?");
				bResp = HTTPGet.validCookies();
				LogInternal.log("Cookies " + bResp);
				if (!bResp) {
					if (loginUser() != null) {
						bResp = true;
					} else {
						bResp = false;
					}
				}
				if (bResp) {
					// Invalido el token y obtengo uno nuevo
					TOKEN_MESSAGES = null;
					// The token is dropped and fetched again after the session check, since a
					// token from the old session may be what made the first post fail.
					getTokenMessagesSync();
					return sendMessage(m, false);
				}
			}
			// resp is non-null only when the reply parsed as JSON, so the server's Status text is
			// used when there is one and the generic not-sent string otherwise.
			Utilities.iError = ErrorList.MANUAL_ERROR;
			if (resp != null) {
				Utilities.Error = resp.optString("Status", null);
			} else {
				Utilities.Error = Utilities.getString(R.string.res_MessageNotSent);
			}
		}
		// A broadcast with null data ends the progress message; on the retry path the inner call
		// sends it and the outer return skips this line.
		DataManager.sendBroadCast("xbox_broadcast_message", null, "scheme_xbox_lite");

		return bResp;
	}

	/**
	 * Posts a wall message with the gamer's tag, picture and gold flag to the app server. A null
	 * gamer sends nothing, and any failure is dropped without setting an error code.
	 */
	public static void postWall(Gamer g, String sTexto) {
		if (g != null) {
			String sURL = Utilities.getString(R.string.url_postWall);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
			nameValuePairs.add(new BasicNameValuePair("m", Utilities.installedFrom));
			nameValuePairs.add(new BasicNameValuePair("key", "XBOX"));
			nameValuePairs.add(new BasicNameValuePair("pi", Utilities.getPhoneInfo()));
			nameValuePairs.add(new BasicNameValuePair("id", g.getGamerTag()));
			nameValuePairs.add(new BasicNameValuePair("gp", g.getGamerPic()));
			nameValuePairs.add(new BasicNameValuePair("gold", g.isGold() ? "1" : "0"));
			nameValuePairs.add(new BasicNameValuePair("msg", "" + sTexto));
			try {
				HTTPGet.PostData(sURL, nameValuePairs, null).trim();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Fetches wall items newer than minWallId_<type> and merges them into wall_items.json, keeping
	 * at most 150 after sorting with comparatorWallItems: 140 cached plus 20 new makes 160, and
	 * the first 150 after sorting are saved and returned. The cache file is shared by all types,
	 * while the minimum id is kept per type. A failed request or parse sets CANNOT_RETRIEVE_ITEMS;
	 * offline returns the cache with NO_NETWORK.
	 */
	public static ArrayList<WallItem> getWallItems(String filters, String type) {
		Utilities.iError = 0;
		ArrayList<WallItem> items = Utilities.load("wall_items.json");
		ArrayList<WallItem> newItems = null;
		if (NetworkUtilities.isOnline()) {
			String sGamerTag = Utilities.getPreferenceString("GamerTag", null);
			int iIdMin = Utilities.getPreferenceInt("minWallId_" + type, -1);

			LogInternal.log("Buscando Mensajes desde:" + iIdMin);

			String sURL = Utilities.getString(R.string.url_readWall);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(7);
			nameValuePairs.add(new BasicNameValuePair("m", String.valueOf(Utilities.installedFrom)));
			nameValuePairs.add(new BasicNameValuePair("key", "XBOX"));
			nameValuePairs.add(new BasicNameValuePair("pi", Utilities.getPhoneInfo()));
			nameValuePairs.add(new BasicNameValuePair("id", sGamerTag));
			nameValuePairs.add(new BasicNameValuePair("f", filters));
			nameValuePairs.add(new BasicNameValuePair("p", type));
			nameValuePairs.add(new BasicNameValuePair("mId", "" + iIdMin));
			try {
				String JSON = HTTPGet.PostData(sURL, nameValuePairs, null);
				LogInternal.log("JSON:" + JSON);
				Type it = new TypeToken<ArrayList<WallItem>>() {}.getType();
				newItems = Utilities.fromJson(JSON, it);
				if (items == null) {
					items = new ArrayList<WallItem>();
				}

				items.addAll(0, newItems);
				int iMax = 150;
				if (items.size() < iMax) {
					iMax = items.size();
				}
				// newItems is reused as the output list: it is cleared and then refilled from a
				// subList view of items, which copies the elements across.
				Collections.sort(items, Comparators.comparatorWallItems);
				newItems.clear();
				newItems.addAll(items.subList(0, iMax));
				LogInternal.log("Size: " + newItems.size());
				if (newItems.size() > 0) {
					// The first item after sorting supplies the next minimum id for this type.
					Utilities.setPreferenceInt("minWallId_" + type, newItems.get(0).getId());
				}
				// Guardo las noticias actualizadas
				Utilities.save(newItems, "wall_items.json");
			} catch (Exception ex) {
				ex.printStackTrace();
				Utilities.iError = ErrorList.CANNOT_RETRIEVE_ITEMS;
			}
		} else {
			newItems = items;
			Utilities.iError = ErrorList.NO_NETWORK;
		}

		return newItems;
	}

	/**
	 * Reports sBlockedUser to the app's spam URL on behalf of the stored GamerTag. Nothing is sent
	 * when no gamertag is stored, and failures are dropped without an error code.
	 */
	public static void blockUser(String sBlockedUser) {
		Utilities.iError = 0;
		if (NetworkUtilities.isOnline()) {
			String sGamerTag = Utilities.getPreferenceString("GamerTag", null);
			if (sGamerTag != null) {
				String sURL = Utilities.getString(R.string.url_markSPAM);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
				nameValuePairs.add(new BasicNameValuePair("m", String.valueOf(Utilities.installedFrom)));
				nameValuePairs.add(new BasicNameValuePair("key", "XBOX"));
				nameValuePairs.add(new BasicNameValuePair("pi", Utilities.getPhoneInfo()));
				nameValuePairs.add(new BasicNameValuePair("id", sGamerTag));
				nameValuePairs.add(new BasicNameValuePair("bl", sBlockedUser));
				try {
					HTTPGet.PostData(sURL, nameValuePairs, null).trim();
				} catch (Exception e) {
				}
			}
		} else {
			Utilities.iError = ErrorList.NO_NETWORK;
		}
	}

	/**
	 * Fetches one page of 30 ranking rows starting at RowStart for the stored gamertag. With bMe
	 * the friend's gamertag is added as idr, and fs adds fs=true. Only JsonParseException is
	 * caught, turning into a null result with iError still 0.
	 */
	public static ArrayList<RankingItem> getRanking(String RowStart, boolean bMe, String friend, boolean fs) {
		Utilities.iError = 0;
		ArrayList<RankingItem> items = null;
		if (NetworkUtilities.isOnline()) {
			String sURL = Utilities.getString(R.string.url_ranking) + "&pi=" + Utilities.getPhoneInfo();
			sURL += "&id=" + Parser.NoSpaces(Utilities.getPreferenceString("GamerTag", ""));
			sURL += "&rs=" + RowStart + "&ps=30";
			if (bMe) {
				sURL += "&idr=" + Parser.NoSpaces(friend);
			}
			if (fs) {
				sURL += "&fs=true";
			}
			sURL += "&m=" + String.valueOf(Utilities.installedFrom);

			LogInternal.log(sURL);
			String JSON = HTTPGet.getStringURL(sURL);
			try {
				Type it = new TypeToken<ArrayList<RankingItem>>() {}.getType();
				items = Utilities.fromJson(JSON, it);
			} catch (JsonParseException ex) {
				ex.printStackTrace();
				items = null;
			}
		} else {
			Utilities.iError = ErrorList.NO_NETWORK;
			items = null;
		}
		return items;
	}

	/**
	 * Returns another gamer's profile, scraped from /Profile?gamertag= and completed by
	 * getGamerCard, cached in <tag>_friend.json. It refreshes when the cache is missing or when
	 * either its update date or its profile date is older than refreshProfileInsideApp minutes
	 * (default 60). A null page sets CANNOT_RETRIEVE_USER and returns the old cache, possibly
	 * null.
	 */
	public static Gamer getFriend(String gamerTag) {
		Gamer gamer = Utilities.load(gamerTag + "_friend.json");

		Utilities.iError = 0;
		long refreshProfileInsideApp = Long.parseLong(Utilities.getPreferenceString("refreshProfileInsideApp",
				"60"));
		if (gamer == null
				|| (refreshProfileInsideApp > 0 && Utilities.diffMinutes(gamer.getUpdateDate(), new Date()) > refreshProfileInsideApp)
				|| (refreshProfileInsideApp > 0 && Utilities.diffMinutes(gamer.getProfileDate(), new Date()) > refreshProfileInsideApp)) {

			if (NetworkUtilities.isOnline()) {

				try {
					if (NetworkUtilities.isOnline()) {
						String sURL = Utilities.getServerURL() + "/Profile?gamertag=" + Parser.NoSpaces(gamerTag);

						String sHTML = HTTPGet.getStringURLWithCookies(sURL, Utilities.getServerURL() + "/Friends");

						if (sHTML == null) {
							Utilities.iError = ErrorList.CANNOT_RETRIEVE_USER;
						} else {
							if (gamer == null) {
								gamer = new Gamer();
							}

							// Date of birth and points balance are not on this page, so fixed
							// values are set. The gamer counts as online, state -1, unless the
							// presence text contains Last seen: Last seen 2 hours ago gives
							// offline, state 1.
							gamer.setAway(false);
							gamer.setBodyGamerPic("http://avatar.xboxlive.com/avatar/" + Parser.NoSpaces(gamerTag)
									+ "/avatar-body.png");
							gamer.setMotto(HTTPGet.HTMLDecode(Parser.GetValue(sHTML, "motto", "")));
							gamer.setName(HTTPGet.HTMLDecode(Parser.GetProfileValue(sHTML, "name", "")));
							gamer.setLocation(HTTPGet.HTMLDecode(Parser.GetProfileValue(sHTML, "location", "")));
							gamer.setBio(HTTPGet.HTMLDecode(Parser.GetProfileValue(sHTML, "bio", "")));
							gamer.setStatus(HTTPGet.HTMLDecode(Parser.GetValue(sHTML, "presence", "")));
							gamer.setPlaying(HTTPGet.HTMLDecode(Parser.GetValue(sHTML, "presence", "")));
							gamer.setDobDay("1");
							gamer.setDobMonth("1");
							gamer.setDobYear("1990");
							// The gamerscore is taken from a rating div, with 0 passed to the
							// parser as the fallback.
							gamer.setGamerScore(Parser.GetTagContent(sHTML, "div", "rating", "0"));
							gamer.setGamerTag(gamerTag);
							if (gamer.getPlaying().indexOf("Last seen") == -1) {
								gamer.setOnline("1");
								gamer.setState(-1);
							} else {
								gamer.setOnline("0");
								gamer.setState(1);
							}

							gamer.setPointsbalancetext("0");
							gamer.setProfileDate(new Date());
							gamer.setUpdateDate(new Date());
							gamer.setUpdateGames(new Date());
							// getGamerCard runs after the dates are stamped; it resets iError and
							// stamps UpdateGames again, and its result is what gets posted and
							// saved.
							gamer = getGamerCard(gamer);
							if (Utilities.getPreferenceBoolean("UpdateStatistics", false)) {
								try {
									String JSON = new Gson().toJson(gamer);
									LogInternal.log("Enviando JSON: " + JSON);
									HTTPGet.PostJSON("user", JSON, gamerTag);
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
							Utilities.save(gamer, gamer.getGamerTag() + "_friend.json");
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					Utilities.iError = ErrorList.CANNOT_RETRIEVE_USER;
				}

			} else {
				Utilities.iError = ErrorList.NO_NETWORK;
			}
		} else {
			LogInternal.log("YA TENGO UN USUARIO HACE POCO");
		}
		return gamer;
	}

	/**
	 * Compares the signed-in user with another gamer: posts to /Activity/Summary with CompareTo
	 * and reads both players' progress for each game. Here Players[0] is the other gamer and
	 * Players[1] the signed-in user, the reverse of the order assumed in getGames. The result is
	 * saved as a ListFriendGames in <gamerTag>_games.json, the same name pattern getGames uses for
	 * the user's own games.
	 */
	public static ListFriendGames getGamesFriend(String gamerTag) {
		ListFriendGames games = null;

		Utilities.iError = 0;
		games = Utilities.load(gamerTag + "_games.json");

		long refreshGamesInsideApp = Long.parseLong(Utilities.getPreferenceString("refreshGamesInsideApp",
				"120"));
		if (games == null
				|| (games.getGames() == null || games.getGames().size() == 0)
				|| (refreshGamesInsideApp > 0 && Utilities.diffMinutes(games.getUpdateDate(), new Date()) > refreshGamesInsideApp)) {
			if (NetworkUtilities.isOnline()) {
				getTokenGames();
				String sURL = Utilities.getServerURL() + "/Activity/Summary?CompareTo=" + Parser.NoSpaces(gamerTag);
				String sReferer = Utilities.getServerURL() + "/Activity?compareTo=" + Parser.NoSpaces(gamerTag);

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
				nameValuePairs.add(new BasicNameValuePair("__RequestVerificationToken", TOKEN_GAMES));
				String sHTML = "";
				try {
					sHTML = HTTPGet.PostData(sURL, nameValuePairs, sReferer).trim();
					LogInternal.log("sHTML " + sHTML);
				} catch (Exception e) {
					Utilities.iError = ErrorList.CANNOT_RETRIEVE_GAMES;
					Utilities.clearCredentials(false);
					e.printStackTrace();
					return null;
				}

				DataGamesJSON data = null;
				if (sHTML != null) {
					try {
						data = new Gson().fromJson(sHTML, DataGamesJSON.class);
						JSONObject dataJSON = new JSONObject(sHTML);
						dataJSON = dataJSON.getJSONObject("Data");
						JSONArray gamesJSON = dataJSON.getJSONArray("Games");
						for (int i = 0; i < gamesJSON.length(); i++) {
							JSONObject gameJSON = gamesJSON.getJSONObject(i);
							JSONObject userJSON = gameJSON.getJSONObject("Progress");
							// Each game's Progress object must hold entries for both gamertags; a
							// missing one makes getJSONObject throw and the whole comparison fails
							// with CANNOT_RETRIEVE_GAMES.
							userJSON = userJSON.getJSONObject(data.getData().getPlayers()[1].getGamertag());
							data.getData().getGames()[i].getProgress().setAchievements( //
									userJSON.optInt("Achievements", 0));
							data.getData().getGames()[i].getProgress().setScore( //
									userJSON.optInt("Score", 0));
							data.getData().getGames()[i].getProgress().setLastPlayed( //
									userJSON.optString("LastPlayed", ""));
							userJSON = gameJSON.getJSONObject("Progress");
							userJSON = userJSON.getJSONObject(data.getData().getPlayers()[0].getGamertag());
							data.getData().getGames()[i].getProgress().setAchievementsFriend( //
									userJSON.optInt("Achievements", 0));
							data.getData().getGames()[i].getProgress().setScoreFriend( //
									userJSON.optInt("Score", 0));
							data.getData().getGames()[i].getProgress().setLastPlayedFriend( //
									userJSON.optString("LastPlayed", ""));
						}
					} catch (Exception ex) {
						Utilities.clearCredentials(false);
						Utilities.iError = ErrorList.CANNOT_RETRIEVE_GAMES;
						ex.printStackTrace();
						return null;
					}

					games = new ListFriendGames();
					games.setInvalid(false);
					LogInternal.log("Paso 1 de getGamesFriend");
					// Totals per player: points, game count and percent complete, with Players[0]
					// on the friend side and Players[1] on the user's side.
					games.setFriendPoints(data.getData().getPlayers()[0].getGamerscore());
					games.setFriendGames(data.getData().getPlayers()[0].getGameCount());
					games.setFriendProgress(data.getData().getPlayers()[0].getPercentComplete());
					games.setMyPoints(data.getData().getPlayers()[1].getGamerscore());
					games.setMyGames(data.getData().getPlayers()[1].getGameCount());
					games.setMyProgress(data.getData().getPlayers()[1].getPercentComplete());

					int size = data.getData().getGames().length;

					ArrayList<GameFriend> fGames = games.getGames();

					for (int i = 0; i < size; i++) {
						DataGamesJSON.Game internalGame = data.getData().getGames()[i];

						GameFriend g = new GameFriend();
						g.setIdGame("" + internalGame.getId());
						g.setTitle(internalGame.getName());
						g.setImage(internalGame.getLargeBoxArt());
						g.setPoints(internalGame.getPossibleScore());
						g.setAchievements(internalGame.getPossibleAchievements());

						g.setFriendPoints(internalGame.getProgress().getScoreFriend());
						g.setFriendAchievements(internalGame.getProgress().getAchievementsFriend());
						g.setMyPoints(internalGame.getProgress().getScore());
						g.setMyAchievements(internalGame.getProgress().getAchievements());

						// -1 marks a game that this player never played
						if (internalGame.getProgress().getLastPlayed() == null
								|| internalGame.getProgress().getLastPlayed().length() == 0) {
							g.setMyPoints(-1);
						}

						// The friend's side follows the same rule: an empty LastPlayedFriend gives
						// FriendPoints -1, so a game only the user played shows the user's score
						// and -1 for the friend.
						if (internalGame.getProgress().getLastPlayedFriend() == null
								|| internalGame.getProgress().getLastPlayedFriend().length() == 0) {
							g.setFriendPoints(-1);
						}

						fGames.add(g);
					}
					LogInternal.log("Paso 4 de getGamesFriend");
					games.setGames(fGames);
					games.setUpdateDate(new Date());
					Utilities.save(games, gamerTag + "_games.json");
				} else {
					Utilities.iError = ErrorList.CANNOT_RETRIEVE_GAMES;
					Utilities.clearCredentials(false);
					games = null;
				}
			} else {
				Utilities.iError = ErrorList.NO_NETWORK;
			}
		} else {
			LogInternal.log("YA TENGO JUEGOS HACE POCO");
		}
		return games;
	}

	/**
	 * Builds a side-by-side achievement list for one game between the user and gamerTag, cached in
	 * <gamerTag>_achievements_<gameId>.json with the usual refreshAchievementsInsideApp check.
	 * Game totals and progress are copied from the matching entry of the comparison games list. As
	 * in getGamesFriend, Players[0]'s EarnDates fill the friend side and Players[1]'s the user
	 * side, and each side shows the achievement's score only when it has an EarnedOn entry.
	 */
	public static ListFriendAchievements getAchievementsFriend(String gamerTag, String gameId) {
		ListFriendAchievements achievements = null;

		Utilities.iError = 0;
		achievements = Utilities.load(gamerTag + "_achievements_" + gameId + ".json");

		long refreshAchievementsInsideApp = Long.parseLong(Utilities.getPreferenceString("refreshAchievementsInsideApp",
				"120"));
		if (achievements == null
				|| (achievements.getAchievements() == null || achievements.getAchievements().size() == 0)
				|| (refreshAchievementsInsideApp > 0 && Utilities.diffMinutes(achievements.getUpdateDate(), new Date()) > refreshAchievementsInsideApp)) {
			if (NetworkUtilities.isOnline()) {
				String sURL = Utilities.getServerURL() + "/Activity/Details?compareTo=" + Parser.NoSpaces(gamerTag)
						+ "&titleId=" + gameId;
				String sHTML = HTTPGet.getStringURLWithCookies(sURL, Utilities.getServerURL()
						+ "/Activity?compareTo=" + Parser.NoSpaces(gamerTag));
				if (sHTML != null) {
					sHTML = Parser.GetJScriptValue(sHTML, "broker.publish(routes.activity.details.load, ", "");
					LogInternal.error("ACHIEVEMENTS: " + sHTML);

					ArrayList<AchievementFriend> ach = new ArrayList<AchievementFriend>();

					achievements = new ListFriendAchievements();
					achievements.setInvalid(false);

					// The comparison games list is loaded from cache and fetched through
					// getGamesFriend only when the cache lacks this game; that call resets and may
					// set iError. When the game is still not found, the totals are left at their
					// defaults.
					ListFriendGames gfl = Utilities.load(gamerTag + "_games.json");
					if (gfl == null || gfl.getGamePosition(gameId) == -1) {
						gfl = getGamesFriend(gamerTag);
					}
					int iPosition = gfl == null ? -1 : gfl.getGamePosition(gameId);
					if (iPosition != -1) {
						GameFriend gf = gfl.getGames().get(iPosition);
						achievements.setFriendAchievements(gf.getFriendAchievements());
						achievements.setFriendPoints(gf.getFriendPoints());
						achievements.setMyAchievements(gf.getMyAchievements());
						achievements.setMyPoints(gf.getMyPoints());
						achievements.setTotalAchievements(gf.getAchievements());
						achievements.setTotalPoints(gf.getPoints());
						achievements.setMyProgress(gf.getProgress());
						achievements.setFriendProgress(gf.getFriendProgress());
						achievements.setGameImage(gf.getImage());
						achievements.setGameTitle(gf.getTitle());
					}
					DataAchievementsJSON data = null;
					try {
						data = new Gson().fromJson(sHTML, DataAchievementsJSON.class);
						JSONObject dataJSON = new JSONObject(sHTML);
						JSONArray achievementsJSON = dataJSON.getJSONArray("Achievements");
						for (int i = 0; i < achievementsJSON.length(); i++) {
							JSONObject achievementJSON = achievementsJSON.getJSONObject(i);
							JSONObject userJSON = achievementJSON.getJSONObject("EarnDates");
							// optJSONObject gives null for a player without an EarnDates entry,
							// which leaves that side's earned date null and its points 0 below.
							userJSON = userJSON.optJSONObject(data.getPlayers()[0].getGamertag());
							if (userJSON != null) {
								data.getAchievements()[i].getEarnDates().setEarnedOnFriend(
										userJSON.optString("EarnedOn", ""));
							} else {
								data.getAchievements()[i].getEarnDates().setEarnedOnFriend(null);
							}
							userJSON = achievementJSON.getJSONObject("EarnDates");
							userJSON = userJSON.optJSONObject(data.getPlayers()[1].getGamertag());
							if (userJSON != null) {
								data.getAchievements()[i].getEarnDates().setEarnedOn(
										userJSON.optString("EarnedOn", ""));
							} else {
								data.getAchievements()[i].getEarnDates().setEarnedOn(null);
							}
						}
					} catch (Exception ex) {
						Utilities.clearCredentials(false);
						Utilities.iError = ErrorList.CANNOT_RETRIEVE_GAMES;
						ex.printStackTrace();
						return null;
					}

					int size = data.getAchievements().length;
					for (int i = 0; i < size; i++) {
						AchievementFriend t = new AchievementFriend();
						t.setSecret(false);
						t.setIdGame(gameId);
						t.setIdAchievement(data.getAchievements()[i].getId());
						t.setSecret(data.getAchievements()[i].isIsHidden());
						t.setDescription(data.getAchievements()[i].getDescription());
						t.setImage(data.getAchievements()[i].getTileUrl());
						t.setTitle(data.getAchievements()[i].getName());
						t.setMyPoints(0);
						t.setFriendPoints(0);
						if (data.getAchievements()[i].getEarnDates().getEarnedOn() != null) {
							t.setMyPoints(data.getAchievements()[i].getScore());
							t.setMyAquired(Utilities.getJSONDate(data.getAchievements()[i].getEarnDates().getEarnedOn(),
									false));
						}
						if (data.getAchievements()[i].getEarnDates().getEarnedOnFriend() != null) {
							t.setFriendPoints(data.getAchievements()[i].getScore());
							t.setFriendAquired(Utilities.getJSONDate(data.getAchievements()[i].getEarnDates()
									.getEarnedOnFriend(), false));
						}

						ach.add(t);
					}
					achievements.setAchievements(ach);
					achievements.setUpdateDate(new Date());
					Utilities.save(achievements, gamerTag + "_achievements_" + gameId + ".json");
				} else {
					Utilities.iError = ErrorList.CANNOT_RETRIEVE_GAMES;
					Utilities.clearCredentials(false);
					achievements = null;
				}
			} else {
				Utilities.iError = ErrorList.NO_NETWORK;
			}
		} else {
			LogInternal.log("YA TENGO ACHIEVEMENTS HACE POCO");
		}
		return achievements;
	}

	/**
	 * Posts a review with its star rating to the reviews endpoint using operation SETREVIEW.
	 * dStars is sent as float text: 3.5 is sent as 3.5 and 4 as 4.0. A failed post sets
	 * MANUAL_ERROR with the exception message in Utilities.Error.
	 */
	public static void setGameReview(String GamerTag, String GamerPic, String sGameId, String sReview, float dStars) {
		Utilities.iError = 0;
		if (NetworkUtilities.isOnline()) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(9);
			nameValuePairs.add(new BasicNameValuePair("m", String.valueOf(Utilities.installedFrom)));
			nameValuePairs.add(new BasicNameValuePair("key", "XBOX"));
			nameValuePairs.add(new BasicNameValuePair("pi", Utilities.getPhoneInfo()));
			nameValuePairs.add(new BasicNameValuePair("id", GamerTag));
			nameValuePairs.add(new BasicNameValuePair("gid", sGameId));
			nameValuePairs.add(new BasicNameValuePair("pic", GamerPic));
			nameValuePairs.add(new BasicNameValuePair("r", sReview));
			nameValuePairs.add(new BasicNameValuePair("s", dStars + ""));
			nameValuePairs.add(new BasicNameValuePair("o", "SETREVIEW"));
			LogInternal.log("GamerTag: " + GamerTag);
			LogInternal.log("GamerPic: " + GamerPic);
			LogInternal.log("Option: SETREVIEW");
			LogInternal.log("Stars: " + dStars);
			LogInternal.log("Review: " + sReview);
			LogInternal.log("GameId: " + sGameId);
			try {
				HTTPGet.PostData("http://www.gamehub.example/xbox/json/reviews.aspx", nameValuePairs, null)
						.trim();
			} catch (Exception ex) {
				Utilities.iError = ErrorList.MANUAL_ERROR;
				Utilities.Error = ex.getLocalizedMessage();
				ex.printStackTrace();
			}
		} else {
			Utilities.iError = ErrorList.NO_NETWORK;
		}
		return;
	}

	/**
	 * Requests reviews with the operation in sOption. Offline or on failure it returns an empty
	 * list with NO_NETWORK or MANUAL_ERROR set, while a null body makes Gson return null, so the
	 * result can also be null.
	 */
	public static ArrayList<Review> getGamesReview(String GamerTag, String sGameId, String sOption) {
		LogInternal.log("Trayendo Reviews");
		Utilities.iError = 0;
		ArrayList<Review> reviewsList = new ArrayList<Review>();

		if (NetworkUtilities.isOnline()) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
			nameValuePairs.add(new BasicNameValuePair("m", String.valueOf(Utilities.installedFrom)));
			nameValuePairs.add(new BasicNameValuePair("key", "XBOX"));
			nameValuePairs.add(new BasicNameValuePair("pi", Utilities.getPhoneInfo()));
			nameValuePairs.add(new BasicNameValuePair("id", GamerTag));
			nameValuePairs.add(new BasicNameValuePair("gid", sGameId));
			nameValuePairs.add(new BasicNameValuePair("o", sOption));
			LogInternal.log("Game " + sGameId);
			LogInternal.log("Option " + sOption);
			LogInternal.log("USer " + GamerTag);
			if ("GETREVIEWS".equalsIgnoreCase(sOption)) {

			}
			try {
				String JSON = HTTPGet.PostData("http://www.gamehub.example/xbox/json/reviews.aspx", nameValuePairs, null);
				LogInternal.log("JSON: " + JSON);
				Type it = new TypeToken<ArrayList<Review>>() {}.getType();

				reviewsList = new Gson().fromJson(JSON, it);
			} catch (Exception ex) {
				Utilities.iError = ErrorList.MANUAL_ERROR;
				Utilities.Error = ex.getLocalizedMessage();
				ex.printStackTrace();
			}
		} else {
			Utilities.iError = ErrorList.NO_NETWORK;
		}
		return reviewsList;
	}

	/**
	 * Returns another gamer's friends from the same /Friends/List endpoint, posting that gamertag,
	 * and caches them in <gamertag>_friends.json. Entries are filled like setGamer but marked as
	 * not current friends, and only the friends array is read, not the request arrays. Only
	 * refreshFriendsInsideApp decides the refresh here; refreshTimeFriends is not checked. A reply
	 * without friends counts as a failure and returns null.
	 */
	public static ListFriends getFriendFriends(String sGamerTag) {
		ListFriends friends = null;
		Utilities.iError = 0;
		friends = Utilities.load(sGamerTag + "_friends.json");

		long refreshFriendsInsideApp = Long.parseLong(Utilities.getPreferenceString("refreshFriendsInsideApp",
				"15"));

		if (friends == null
				|| (friends.getFriends() == null || friends.getFriends().size() == 0)
				|| (refreshFriendsInsideApp > 0 && Utilities.diffMinutes(friends.getUpdateDate(), new Date()) > refreshFriendsInsideApp)) {
			if (friends == null) {
				LogInternal.error("friends es null");
			} else {
				if (friends.getFriends() == null) {
					LogInternal.error("friends.getFriends() es null");
				} else if (friends.getFriends().size() == 0) {
					LogInternal.error("friends.getFriends().size == 0");
				}
				LogInternal.error("Date: " + Utilities.diffMinutes(friends.getUpdateDate(), new Date()));
			}

			if (NetworkUtilities.isOnline()) {
				if (friends == null || friends.getFriends() == null) {
					friends = new ListFriends();
				}

				getTokenFriends();
				String sURL = Utilities.getServerURL() + "/Friends/List";

				String sReferer = Utilities.getServerURL() + "/Profile?gamertag=" + sGamerTag;

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("__RequestVerificationToken", TOKEN_FRIENDS));
				nameValuePairs.add(new BasicNameValuePair("gamertag", sGamerTag));
				String sHTML = "";
				try {
					sHTML = HTTPGet.PostData(sURL, nameValuePairs, sReferer).trim();
					LogInternal.log("sHTML " + sHTML);
				} catch (Exception e) {
					Utilities.iError = ErrorList.CANNOT_RETRIEVE_FRIENDS;
					Utilities.clearCredentials(false);
					e.printStackTrace();
					return null;
				}

				DataFriendsJSON data = null;
				try {
					data = new Gson().fromJson(sHTML, DataFriendsJSON.class);
				} catch (Exception ex) {
					Utilities.clearCredentials(false);
					Utilities.iError = ErrorList.CANNOT_RETRIEVE_FRIENDS;
					ex.printStackTrace();
					return null;
				}

				if (data != null && data.getData() != null && data.getData().getFriends() != null
						&& data.getData().getFriends().length > 0) {
					friends.Init();
					for (int k = 0; k < data.getData().getFriends().length; k++) {
						int iPosition = friends.getFriendPosition(data.getData().getFriends()[k].getGamertag());
						Gamer g;
						if (iPosition == -1) {
							g = new Gamer();
						} else {
							g = friends.getFriends().get(iPosition);
						}
						g.setGamerTag(data.getData().getFriends()[k].getGamertag());
						g.setGamerPic(data.getData().getFriends()[k].getLargeGamerTileUrl());
						g.setBodyGamerPic("http://avatar.xboxlive.com/avatar/" + Parser.NoSpaces(g.getGamerTag())
								+ "/avatar-body.png");
						g.setGamerScore("" + data.getData().getFriends()[k].getGamerscore());
						// CurrentFriend is false for this list, the one field that differs from
						// what setGamer would set.
						g.setCurrentFriend(false);
						g.setState(1);
						g.setKeep(true);
						g.setOnline(data.getData().getFriends()[k].isIsOnline() ? "1" : "0");
						g.setPending(false);
						g.setWaiting(false);
						if (g.isOnline()) {
							g.setState(-1);
						}
						g.setPlaying(data.getData().getFriends()[k].getPresence());
						if (g.getPlaying().indexOf("Unavailable") != -1) {
							g.setPlaying("");
						}
						g.setUpdateDate(new Date());
						g.setHeaderOffline(false);
						g.setHeaderOnline(false);
						g.setHeaderPending(false);
						if (iPosition == -1) {
							LogInternal.log("Como nunca lo tuve, lo agrego a : " + g.getGamertag());
							friends.getFriends().add(g);
						} else {
							LogInternal.log("Es un amigo que ya tengo, lo actualizo  : " + g.getGamertag());
							friends.getFriends().set(iPosition, g);
						}
					}
					LogInternal.log("Voy por aca de amigos");

					ListFriends mNewFriends = new ListFriends();
					ArrayList<Gamer> _friends = friends.getFriends();
					for (int iK = 0; iK < _friends.size(); iK++) {
						if (_friends.get(iK).Keep()) {
							mNewFriends.getFriends().add(_friends.get(iK));
						}
					}

					_friends = mNewFriends.getFriends();
					Collections.sort(_friends, Comparators.comparatorFriends);
					friends.setFriends(_friends);

					friends.Calculate();
					friends.setUpdateDate(new Date());
					Utilities.save(friends, sGamerTag + "_friends.json");
					Utilities.iError = 0;
				} else {
					Utilities.iError = ErrorList.CANNOT_RETRIEVE_FRIENDS;
					Utilities.clearCredentials(false);
					friends = null;
				}
			} else {
				Utilities.iError = ErrorList.NO_NETWORK;
			}
		} else {
			LogInternal.log("YA TENGO AMIGOS HACE POCO " + friends.getFriends().size());
			LogInternal.log("YA TENGO AMIGOS HACE POCO " + friends.getOnline());
		}

		return friends;
	}

	/**
	 * Returns the raw blog list JSON string, cached in the BlogsString preference and fetched
	 * again when absent or when lastTimeBlogs is more than 1440 minutes old. Offline with nothing
	 * stored returns null with NO_NETWORK.
	 */
	public static String getBlogs() {
		Utilities.iError = 0;
		String BlogsString = Utilities.getPreferenceString("BlogsString", null);
		long lTime = Utilities.getPreferenceLong("lastTimeBlogs", 0);
		if (Utilities.diffMinutes(new Date(lTime), new Date()) > 1440 || BlogsString == null) {
			if (NetworkUtilities.isOnline()) {
				LogInternal.error("busco LOGS");
				BlogsString = HTTPGet.getStringURL("http://www.gamehub.example/xbox/json/readblog.aspx?key=android&p=l");
				Utilities.setPreferenceString("BlogsString", BlogsString);
			} else {
				Utilities.iError = ErrorList.NO_NETWORK;
			}
		} else {
			LogInternal.error("YA TENGO LOGS");
		}
		return BlogsString;
	}

	/**
	 * Returns the posts of the blog named in selectedBlog (default 1), cached in <blog>_blog.json.
	 * The server is polled at most every 60 minutes per blog, or at once when there is no cache;
	 * posts newer than minBlogItemsDate_<blog> are put in front of the cache, sorted with
	 * comparatorBlog and cut to 30. A failed request or parse sets CANNOT_RETRIEVE_ITEMS; offline
	 * returns the cache with NO_NETWORK.
	 */
	public static ArrayList<BlogItem> getBlogItems() {
		Utilities.iError = 0;
		String sBlog = Utilities.getPreferenceString("selectedBlog", "1");
		long lastUpdate = Utilities.getPreferenceLong("lastTimeBlog_" + sBlog, 0);
		ArrayList<BlogItem> items = Utilities.load(sBlog + "_blog.json");
		ArrayList<BlogItem> newItems = null;

		if (Utilities.diffMinutes(new Date(lastUpdate), new Date()) > 60 || items == null) {
			if (NetworkUtilities.isOnline()) {
				// The poll time is stored before the request, so a failed request still waits the
				// full 60 minutes before the next try.
				Utilities.setPreferenceLong("lastTimeBlog_" + sBlog, new Date().getTime());

				String sLastDate = Utilities.getPreferenceString("minBlogItemsDate_" + sBlog, "2011-01-01 00:00");

				// The default date marks a blog never fetched successfully, so any cached items
				// are dropped and the list is built from the server reply alone.
				if (sLastDate.equalsIgnoreCase("2011-01-01 00:00")) {
					items = null;
				}

				String sURL = "http://www.gamehub.example/xbox/json/readblog.aspx";
				LogInternal.log("Buscando Blog desde:" + sLastDate);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(7);
				nameValuePairs.add(new BasicNameValuePair("m", Utilities.installedFrom));
				nameValuePairs.add(new BasicNameValuePair("key", "XBOX"));
				nameValuePairs.add(new BasicNameValuePair("pi", Utilities.getPhoneInfo()));
				nameValuePairs.add(new BasicNameValuePair("idb", sBlog));
				nameValuePairs.add(new BasicNameValuePair("p", "b"));
				nameValuePairs.add(new BasicNameValuePair("f", "0"));
				nameValuePairs.add(new BasicNameValuePair("df", sLastDate));
				try {
					String JSON = HTTPGet.PostData(sURL, nameValuePairs, null);
					LogInternal.log("JSON:" + JSON);
					Type it = new TypeToken<ArrayList<BlogItem>>() {}.getType();
					newItems = Utilities.fromJson(JSON, it);
					if (items == null) {
						items = new ArrayList<BlogItem>();
					}
					items.addAll(0, newItems);
					int iMax = 30;
					if (items.size() < iMax) {
						iMax = items.size();
					}
					Collections.sort(items, Comparators.comparatorBlog);
					newItems.clear();
					newItems.addAll(items.subList(0, iMax));
					LogInternal.log("Size: " + newItems.size());
					// The first post after sorting sets the next lower bound, formatted as
					// year-month-day hour:minute with two-digit padding through right: month index
					// 2 gives 03, hour 9 gives 09 and minute 5 gives 05. getYear counts from 1900
					// and getMonth from 0, hence the two added offsets.
					if (items.size() > 0) {
						Date d = items.get(0).getPubDate();
						sLastDate = "" + (d.getYear() + 1900) + "-" + Utilities.right("0" + (d.getMonth() + 1), 2)
								+ "-" + Utilities.right("0" + d.getDate(), 2) + " "
								+ Utilities.right("0" + d.getHours(), 2) + ":"
								+ Utilities.right("0" + d.getMinutes(), 2);
						Utilities.setPreferenceString("minBlogItemsDate_" + sBlog, sLastDate);
					}
					// Guardo las noticias actualizadas
					Utilities.save(newItems, sBlog + "_blog.json");
				} catch (Exception ex) {
					ex.printStackTrace();
					Utilities.iError = ErrorList.CANNOT_RETRIEVE_ITEMS;
				}
			} else {
				newItems = items;
				Utilities.iError = ErrorList.NO_NETWORK;
			}
		} else {
			newItems = items;
		}

		return newItems;
	}

	/**
	 * Fetches comments for one post of the selected blog, newer than the first cached comment's id
	 * (0 when none), puts them in front of <IdItem>_blog_comments.json, sorts with
	 * comparatorBlogComments and keeps at most 200. A failed request sets CANNOT_RETRIEVE_ITEMS;
	 * offline returns the cache with NO_NETWORK.
	 */
	public static ArrayList<BlogItemComment> getBlogComments(String IdItem) {
		Utilities.iError = 0;
		String sBlog = Utilities.getPreferenceString("selectedBlog", "1");
		ArrayList<BlogItemComment> items = Utilities.load(IdItem + "_blog_comments.json");
		ArrayList<BlogItemComment> newItems = null;

		if (NetworkUtilities.isOnline()) {
			String sFromMessage = "0";
			if (items != null && items.size() > 0) {
				// The first cached comment's id is sent as the starting point, so the sort below
				// has to keep the newest comment first for this to fetch only new ones.
				sFromMessage = "" + items.get(0).getIdComment();
			}
			String sURL = "http://www.gamehub.example/xbox/json/readblog.aspx";
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(8);
			nameValuePairs.add(new BasicNameValuePair("m", String.valueOf(Utilities.installedFrom)));
			nameValuePairs.add(new BasicNameValuePair("key", "XBOX"));
			nameValuePairs.add(new BasicNameValuePair("pi", Utilities.getPhoneInfo()));
			nameValuePairs.add(new BasicNameValuePair("idb", sBlog));
			nameValuePairs.add(new BasicNameValuePair("idi", IdItem));
			nameValuePairs.add(new BasicNameValuePair("p", "c"));
			nameValuePairs.add(new BasicNameValuePair("f", sFromMessage));
			nameValuePairs.add(new BasicNameValuePair("df", ""));
			try {
				String JSON = HTTPGet.PostData(sURL, nameValuePairs, null);
				LogInternal.log("JSON:" + JSON);
				Type it = new TypeToken<ArrayList<BlogItemComment>>() {}.getType();
				newItems = Utilities.fromJson(JSON, it);
				if (items == null) {
					items = new ArrayList<BlogItemComment>();
				}

				items.addAll(0, newItems);
				// Cap of 200: 180 cached plus 30 new gives 210, and the first 200 after sorting
				// are saved and returned.
				int iMax = 200;
				if (items.size() < iMax) {
					iMax = items.size();
				}
				Collections.sort(items, Comparators.comparatorBlogComments);
				newItems.clear();
				newItems.addAll(items.subList(0, iMax));
				LogInternal.log("Size: " + newItems.size());

				// Guardo los comentarios actualizados
				Utilities.save(newItems, IdItem + "_blog_comments.json");
			} catch (Exception ex) {
				ex.printStackTrace();
				Utilities.iError = ErrorList.CANNOT_RETRIEVE_ITEMS;
			}
		} else {
			newItems = items;
			Utilities.iError = ErrorList.NO_NETWORK;
		}

		return newItems;
	}

	/**
	 * Posts a status update announcing iNuevos new items for the gamertag, signed with OAuth 1.0
	 * through Signpost using the stored ACCESS_KEY and ACCESS_SECRET, and returns at once if no
	 * access key is stored. Every error is only printed and the connection is handed to
	 * NetworkUtilities.disconnect in finally.
	 */
	public static void PostTwit(String sGamerTag, int iNuevos) {
		LogInternal.log("POST TWITTER");
		String TWITTER_URL = "";
		HttpURLConnection connection = null;
		try {

			String ACCESS_KEY = Utilities.getPreferenceString("ACCESS_KEY", null);
			if (ACCESS_KEY == null) {
				return;
			}
			String ACCESS_SECRET = Utilities.getPreferenceString("ACCESS_SECRET", null);
			TWITTER_URL = "http://api.twitter.com/1/statuses/update.json";
			OAuthConsumer consumer = new CommonsHttpOAuthConsumer(Constants.getConsumerKey(),
					Constants.getConsumerSecret());
			consumer.setTokenWithSecret(ACCESS_KEY, ACCESS_SECRET);
			Map<String, String> vars = new HashMap<String, String>();

			// Template placeholders: [$$] becomes the gamertag, [$] the gamertag through NoSpaces,
			// and [%] the count, e.g. a count of 3 fills [%] with 3.
			String sMessage = Utilities.getString(R.string.res_twitterMessage).replace("[$$]", sGamerTag);
			sMessage = sMessage.replace("[$]", Parser.NoSpaces(sGamerTag));
			sMessage = sMessage.replace("[%]", "" + iNuevos);
			vars.put("status", sMessage);

			LogInternal.error("POST TWITTER: " + sMessage);
			connection = (HttpURLConnection) new URL(TWITTER_URL).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setReadTimeout(10000);
			final String payload = NetworkUtilities.post2_getPayload(vars);
			// The adapter overrides getMessagePayload so the signer sees the form body and can
			// include its parameters in the signature; the same payload bytes are then written to
			// the connection, so the signed body and the sent body match.
			HttpURLConnectionRequestAdapter wrapped = new HttpURLConnectionRequestAdapter(connection) {

				@Override
				public InputStream getMessagePayload() throws IOException {
					return new ByteArrayInputStream(payload.getBytes());
				}
			};
			// Signing adds the Authorization header, so it has to happen before getOutputStream,
			// after which HttpURLConnection no longer accepts request headers.
			consumer.sign(wrapped);
			OutputStream os = connection.getOutputStream();
			os.write(payload.getBytes());
			NetworkUtilities.close(os);
			String response = NetworkUtilities.toString(connection.getInputStream());
			LogInternal.log(response);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OAuthException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			NetworkUtilities.disconnect(connection);
		}

		LogInternal.log("POSTED TWITTER");
	}

	/**
	 * Posts to the user's Facebook feed about achievements just earned in a game, when a saved
	 * session can be restored. One achievement uses the single-achievement message, its own image,
	 * a caption of title and points, and its description; several use the plural message, the
	 * game's image and a caption listing each as title (points) description on its own line.
	 * Placeholders are [$$] gamertag, [$] gamertag through NoSpaces, [%] count and [G] game title.
	 */
	public static void PostFacebook(String sGamerTag, Game game, ArrayList<Achievement> earned) {
		Facebook mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
		// Restore session if one exists
		SessionStore.restore(mFacebook, XBOXApplication.INSTANCE.getApplicationContext());

		LogInternal.error("Postenado en facebook: " + mFacebook.isSessionValid());

		LogInternal.error("Postenado en facebook: " + game.getTitle());

		for (int it = 0; it < earned.size(); it++) {
			LogInternal.error(earned.get(it).getTitle() + " (" + earned.get(it).getPoints() + ") "
					+ earned.get(it).getDescription());
		}

		// Without a valid restored session nothing is posted. With an empty earned list the call
		// to get(0) throws inside the try, and the exception is only printed.
		if (mFacebook.isSessionValid()) {
			try {
				String sMessage = Utilities.getString(R.string.res_facebookMessageAchievement);
				if (earned.size() > 1) {
					sMessage = Utilities.getString(R.string.res_facebookMessageAchievements);
				}

				sMessage = sMessage.replace("[$$]", sGamerTag);
				sMessage = sMessage.replace("[$]", Parser.NoSpaces(sGamerTag));
				sMessage = sMessage.replace("[%]", "" + earned.size());
				sMessage = sMessage.replace("[G]", "" + game.getTitle());

				Bundle parameters = new Bundle();
				if (earned.size() > 1) {
					parameters.putString("picture", game.getImage());
				} else {
					parameters.putString("picture", earned.get(0).getImage());
				}
				parameters.putString("link", Utilities.getString(R.string.res_facebookLink).replace("[$]",
						Parser.NoSpaces(sGamerTag)));
				parameters.putString("message", sMessage);

				if (earned.size() > 1) {

					String sTemp = "";
					for (int it = 0; it < earned.size(); it++) {
						sTemp = sTemp + earned.get(it).getTitle() + " (" + earned.get(it).getPoints() + ") "
								+ earned.get(it).getDescription() + "\n";
					}
					parameters.putString("caption", sTemp);
				} else {
					parameters.putString("caption", earned.get(0).getTitle() + "(" + earned.get(0).getPoints() + ")");
					parameters.putString("description", earned.get(0).getDescription());
				}
				mFacebook.request("me/feed", parameters, "POST");
			} catch (Exception e) {
				e.printStackTrace();
			}

			LogInternal.log("Exit Service");
		}
	}

	/**
	 * Saves each cached friend's gamer picture as avatar_<gamertag>.png through
	 * Utilities.saveBitmap, using the stored GamerTag's friends file. With no stored time (0) the
	 * difference is the whole current epoch time, so the first call runs.
	 */
	public static void updateAvatars() {
		LogInternal.log("UPDATE AVATARS");
		Date d = new Date();
		long lLastTime = Utilities.getPreferenceLong("lastTimeAvatars", 0);
		// Avatars are refreshed at most once a day
		if (d.getTime() - lLastTime >= 86400000L) {
			String sGamerTag = Utilities.getPreferenceString("GamerTag", null);
			if (sGamerTag != null) {
				ListFriends list = Utilities.load(sGamerTag + "_friends.json");
				if (list != null) {
					ArrayList<Gamer> friends = list.getFriends();
					if (friends != null) {
						for (int i = 0; i < friends.size(); i++) {
							Utilities.saveBitmap(Parser.NoSpaces(friends.get(i).getGamerPic()), "avatar_"
									+ Parser.NoSpaces(friends.get(i).getGamerTag()) + ".png", 1440,
									new PointF(63.0F, 63.0F));
						}
						// The timestamp is written only when a friends list was found, so without
						// one the check runs again on the next call.
						Utilities.setPreferenceLong("lastTimeAvatars", d.getTime());
					}

				}
			}
		}
	}

}
