/*
 * A singleton that manages the user account. It logs in with a password or with Facebook, creates
 * accounts, requests password resets, and syncs the profile (records, alerts, replays, selected
 * channels and package) with the server. Login, creation and reset send form POSTs as
 * StringRequests queued through RequestHandler and parse the reply into an Account. After a
 * successful login, the code either pushes the local profile (for a new account) or pulls the
 * server profile and applies it to App and Datas once channels are refreshed. initialize must run
 * first, because it sets the Context, the LoginTelestar and mProfile that the other methods use.
 * For a logged-in user, it also re-posts the profile at most once a day, using a timestamp kept in
 * Prefs.
 */
package com.velnemex.tele.managers;

import android.app.Application;
import android.content.Context;
import android.text.format.DateUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velnemex.tele.application.App;
import com.velnemex.tele.io.Datas;
import com.velnemex.tele.io.Parser;
import com.velnemex.tele.io.volley.RequestHandler;
import com.velnemex.tele.io.volley.request.GsonRequest;
import com.velnemex.tele.model.AlarmProgram;
import com.velnemex.tele.model.account.Account;
import com.velnemex.tele.model.account.AccountProfile;
import com.velnemex.tele.model.packages.Channel;
import com.velnemex.tele.model.programs.Program;
import com.velnemex.tele.utils.logins.LoginTelestar;
import com.google.gson.Gson;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountManager extends Parser {
	/**
	 * Fills the %s of each URL template except in postLogin, which uses the nlsUrl argument.
	 */
	public static final String URL_BASE = "https://www.tvmagazine.example";


	/**
	 * Sent as the siteid form field by every request here except postLogin, which takes its site
	 * id as an argument.
	 */
	public static final String SITE_ID = "13";
	public static final String URL_LOGIN = "%s/doveopenid_api/login";
	public static final String URL_CREATE_ACCOUNT = "%s/doveopenid_api/suscribe";
	public static final String URL_FORGOTTEN_PASSWORD = "%s/doveopenid_api/forgotpassword";
	public static final String URL_LOGIN_FACEBOOK = "%s/doveopenid_api/facebook-connect";
	
	public static final String PARAMETER_SITE_ID 				= "siteid";
	public static final String PARAMETER_LOGIN 					= "login";
	public static final String PARAMETER_PASSWORD 				= "passwd";
	public static final String PARAMETER_NEWSLETTER_CLOSER 		= "newsletters";
	public static final String PARAMETER_NEWSLETTER_PARTNERS 	= "partner_newsletters";
	public static final String PARAMETER_EMAIL 					= "email";
	public static final String PARAMETER_FACEBOOK_ID 			= "fbuid";

	/**
	 * Created eagerly, but mContext, mLogin and mProfile stay null until initialize is called.
	 */
	private static AccountManager mInstance = new AccountManager();
	private Context mContext;

	/**
	 * Replaced wholesale by getAccountProfile. postAccountProfile calls its toAlert and toChannel,
	 * so it must be non-null by then.
	 */
	public AccountProfile mProfile;
	
	/**
	 * Replaced by each doLogin and set to null by disconnect. The accessors below treat null as
	 * logged out.
	 */
	private LoginTelestar mLogin; 

	public static AccountManager getInstance() {
		return mInstance;
	}

	public void initialize(Application application) {
		mContext = application;

		mLogin = new LoginTelestar(mContext);
		mProfile = new AccountProfile();

		if (mLogin.hasLoggedIn()) {
			// A stored value of 0 (never updated) makes the difference larger than a day, so the
			// first run posts. For example, a last update 25 h ago posts again, and one 23 h ago
			// does not.
			final long lastUpdate = Prefs.getLong("prefs_last_account_update", 0L);
			final long today = new Date().getTime();

			// Profil renvoye au plus une fois par jour
			if ((today - lastUpdate) > DateUtils.DAY_IN_MILLIS) {
				postAccountProfile(mLogin.getUserId(), new AccountProfileListener() {
					@Override
					public void onResponse() {
						// Stores the time captured before the request, and only on success. A
						// failure leaves the old value, so the next initialize retries.
						Prefs.putLong("prefs_last_account_update", today);
					}
					@Override
					public void onError() {
					}
				});
			}
		}
	}

	// #########################
	// # Facades de connexion 
	// #########################
	public void doLogin(String login, String password, AccountListener listener, boolean fromCreate) {
		// A fresh LoginTelestar replaces any previous one before it performs the login with the
		// site id, base URL and credentials.
		mLogin = new LoginTelestar(mContext);
		mLogin.doLogin(SITE_ID, URL_BASE, LoginTelestar.createParameters(login, password), listener, fromCreate);
	}

	
	/**
	 * Clears only the local login state and sends nothing to the server.
	 */
	public void disconnect() {
		
		if (mLogin != null) {
			mLogin.disconnect();
		}
		mLogin = null;
	}
	
	/**
	 * Pushes the current profile, then force-refreshes channels. The listener succeeds only if
	 * both steps succeed. mLogin is dereferenced unchecked, so it must be non-null: after
	 * initialize or doLogin and before disconnect.
	 */
	public void doDisconnect(final DisconnectListener listener) {
		postAccountProfile(mLogin.getUserId(), new AccountProfileListener() {
			@Override
			public void onResponse() {
				ChannelsManager.refresh(true, new ChannelsManager.Listener() {
					@Override
					public void onSuccess() {
						listener.onSuccess();
					}
					@Override
					public void onError() {
						listener.onError();
					}	
				});
			}
			@Override
			public void onError() {
				listener.onError();
			}
		});
	}

	/**
	 * Accesseurs
	 */
	public boolean isConnected() {
		if (mLogin != null) {
			return mLogin.hasLoggedIn();
		}
		else {
			return false;
		}
	}
	public String getName() {
		if (mLogin != null) {
			return mLogin.getUserName();
		}
		else {
			return "";
		}
	}
	public String getUserId() {
		if (mLogin != null) {
			return mLogin.getUserId();
		}
		else {
			return "";
		}
	}

	/**
	 * Linear scan of the replays held by App, matching on the program's third-party id.
	 */
	public boolean isAddedToReplays(Program program) {
		for (AccountProfile.AccountProgram ap : App.getInstance().getReplays()) {
			if (ap.programThirdPartId == program.third_part_id) {
				return true;
			}
		}
		return false;
	}

	// #########################
	// # Facade de connexion et creation
	// ########################
	public void postLogin(final String siteId, final String nlsUrl, final String login, final String password, final AccountListener listener, final boolean fromCreate) {
		// The host comes from the caller, unlike the other requests, which always use URL_BASE.
		final String url = String.format(URL_LOGIN, nlsUrl);

		final StringRequest request = new StringRequest(StringRequest.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// Success requires a true status and a non-empty user id. Otherwise the server's
				// error message is passed on. With a null listener, the reply is parsed but no
				// profile sync happens.
				Account account = new Account(response);
				if (listener != null) {
					if (account.status && !account.getUserId().equals("")) {
						// A freshly created account has no server profile, so the local one is
						// pushed and the daily-update timestamp is set. An existing account pulls
						// and applies the server profile instead. The listener hears of the login
						// only after this step, and a profile failure is reported as a generic
						// connection error even though the login itself succeeded.
						if (fromCreate) {
							postAccountProfile(account.getUserId(), new AccountProfileListener() {
								@Override
								public void onResponse() {
									Prefs.putLong("prefs_last_account_update", new Date().getTime());
									listener.onResponse(account.getUserId(), account.getUsername(), account.getEmail());
								}
								@Override
								public void onError() {
									listener.onError("Erreur de connexion");
								}
							});
						}
						else {
							getAccountProfile(account.getUserId(), new AccountProfileListener() {
								@Override
								public void onResponse() {
									listener.onResponse(account.getUserId(), account.getUsername(), account.getEmail());
								}
								@Override
								public void onError() {
									listener.onError("Erreur de connexion");
								}
							});
						}
					}
					else {
						listener.onError(account.getErrorMessage());
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Network and HTTP failures reach the listener as an empty message, so callers
				// cannot tell them apart from each other.
				displayError(error);

				if (listener != null) {
					listener.onError("");
				}
			}
		}) {

			// Volley encodes this map as the form-urlencoded POST body.
			@Override
			protected Map<String, String> getParams() {
				final Map<String, String> params = new HashMap<String, String>();
				params.put(PARAMETER_SITE_ID, siteId);
				params.put(PARAMETER_LOGIN, login);
				params.put(PARAMETER_PASSWORD, password);

				return params;
			}

		};

		// Credentials replies are never cached. The tag is formatted from the unfilled template,
		// so every login, including the Facebook login, shares the same tag string.
		request.setShouldCache(false);
		RequestHandler.getInstance().addRequestPolicy(request);
		RequestHandler.getInstance().addToRequestQueue(request, String.format("req_%s", URL_LOGIN));
	}

	/**
	 * Login permettant de se connecter avec Facebook
	 * @param email
	 * @param nlsUrl
	 * @param facebookId
	 * @param listener
	 * @param fromCreate
	 */
	public void postLoginWithFacebook(final String email, final String nlsUrl, final String facebookId, final AccountListener listener, final boolean fromCreate) {

		final String url = String.format(URL_LOGIN_FACEBOOK, URL_BASE);

		final StringRequest request = new StringRequest(StringRequest.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Account account = new Account(response);
				if (listener != null) {
					// Same success test and profile flow as postLogin. The null-safe comparison
					// also tolerates a null user id.
					if (account.status && !"".equals(account.getUserId())) {
						if (fromCreate) {
							postAccountProfile(account.getUserId(), new AccountProfileListener() {
								@Override
								public void onResponse() {
									Prefs.putLong("prefs_last_account_update", new Date().getTime());
									listener.onResponse(account.getUserId(), account.getUsername(), account.getEmail());
								}
								@Override
								public void onError() {
									listener.onError("Erreur de connexion");
								}
							});
						}
						else {
							getAccountProfile(account.getUserId(), new AccountProfileListener() {
								@Override
								public void onResponse() {
									listener.onResponse(account.getUserId(), account.getUsername(), account.getEmail());
								}
								@Override
								public void onError() {
									listener.onError("Erreur de connexion");
								}
							});
						}
					}
					else {
						listener.onError(account.getErrorMessage());
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				displayError(error);

				if (listener != null) {
					listener.onError("");
				}
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				final Map<String, String> params = new HashMap<String, String>();
				params.put(PARAMETER_SITE_ID, SITE_ID);
				params.put(PARAMETER_EMAIL, email);
				params.put(PARAMETER_FACEBOOK_ID, facebookId);

				return params;
			}
		};

		request.setShouldCache(false);
		RequestHandler.getInstance().addRequestPolicy(request);
		RequestHandler.getInstance().addToRequestQueue(request, String.format("req_%s", URL_LOGIN));
	}

	/**
	 * Creation d'un compte avec l'application
	 * @param acCloser
	 * @param acPartner
	 * @param name
	 * @param email
	 * @param password
	 * @param listener
	 */
	public void postCreateAccount(final boolean acCloser, final boolean acPartner, final String name, final String email, final String password, final AccountListener listener) {

		final String url = String.format(URL_CREATE_ACCOUNT, URL_BASE);

		final StringRequest request = new StringRequest(StringRequest.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Account account = new Account(response);
				if (listener != null) {
					if (account.status && !"".equals(account.getUserId())) {
						// No profile sync happens on creation. Callers typically follow with a
						// login using fromCreate set to true, which pushes the profile.
						listener.onResponse(account.getUserId(), account.getUsername(), account.getEmail());
					}
					else {
						listener.onError(account.getErrorMessage());
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				displayError(error);

				if (listener != null) {
					listener.onError("");
				}
			}
		}) {

			@Override
			protected Map<String, String> getParams() {
				final Map<String, String> params = new HashMap<String, String>();
				params.put(PARAMETER_SITE_ID, SITE_ID);
				params.put(PARAMETER_LOGIN, name);
				params.put(PARAMETER_EMAIL, email);
				params.put(PARAMETER_PASSWORD, password);
				// Booleans are sent as the literal strings "true" and "false".
				params.put(PARAMETER_NEWSLETTER_CLOSER, acCloser ? "true" : "false");
				params.put(PARAMETER_NEWSLETTER_PARTNERS, acPartner ? "true" : "false");

				return params;
			}

		};

		request.setShouldCache(false);
		RequestHandler.getInstance().addRequestPolicy(request);
		RequestHandler.getInstance().addToRequestQueue(request, String.format("req_%s", URL_CREATE_ACCOUNT));
	}

	/**
	 * Permet de réinitialiser le mot de passe du compte
	 * @param email
	 * @param listener
	 */
	public void postForgottenPassword(final String email, final AccountListener listener) {
		final String url = String.format(URL_FORGOTTEN_PASSWORD, URL_BASE);

		final StringRequest request = new StringRequest(StringRequest.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Account account = new Account(response);
				if (listener != null) {
					// Only the status is checked, and success passes nulls for all three values,
					// so listeners must accept null.
					if (account.status) {
						listener.onResponse(null, null, null);
					}
					else {
						listener.onError(account.getErrorMessage());
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				displayError(error);

				if (listener != null) {
					listener.onError("");
				}
			}
		}) {

			@Override
			protected Map<String, String> getParams() {
				final Map<String, String> params = new HashMap<String, String>();
				params.put(PARAMETER_SITE_ID, SITE_ID);
				params.put(PARAMETER_EMAIL, email);

				return params;
			}

		};

		request.setShouldCache(false);
		RequestHandler.getInstance().addRequestPolicy(request);
		RequestHandler.getInstance().addToRequestQueue(request, String.format("req_%s", URL_FORGOTTEN_PASSWORD));
	}


	// #########################
	// # Facades de Profile 
	// #########################
	public void getAccountProfile(String userId, final AccountProfileListener listener) {
		// Fetches the server profile through Parser and replaces mProfile, whose programs are then
		// filtered. A 404 counts as success with nothing applied, keeping the local state. Other
		// errors fail, and any cached value offered with the error is ignored.
		Parser.getAccountProfile(userId, new GsonRequest.Listener<AccountProfile>() {
			@Override
			public void onResponse(AccountProfile response, boolean fromCacheDisc) {

				mProfile = response;
				mProfile.filterPrograms();
				
				// The package id is stored before the non-forced channel refresh. Everything else
				// is copied into App and Datas only after the refresh succeeds.
				Datas.getInstance().setSelectedPackageId(mProfile.package_id);
				ChannelsManager.refresh(false, new ChannelsManager.Listener() {
					@Override
					public void onSuccess() {
						App.getInstance().setAlarms(new ArrayList<AccountProfile.AccountAlert>(Arrays.asList(mProfile.alerts)), mProfile.package_id);
						// Records are checked for null and skipped when absent. Alerts and replays
						// are converted unconditionally.
						if (mProfile.records != null) {
							App.getInstance().setRecords(new ArrayList<AccountProfile.AccountProgram>(Arrays.asList(mProfile.records)));
						}
						App.getInstance().setReplays(new ArrayList<AccountProfile.AccountProgram>(Arrays.asList(mProfile.replays)));
						// The same channel list becomes the selection for both live and replay
						// channels.
						Datas.getInstance().setSelectedChannels(true, mProfile.getSelectedChannels());
						Datas.getInstance().setSelectedReplayChannels(true, mProfile.getSelectedChannels());

						listener.onResponse();
					}
					@Override
					public void onError() {
						listener.onError();
					}
				});
			}
		}, new GsonRequest.ErrorListener<AccountProfile>() {
			@Override
			public void onErrorResponse(VolleyError error, AccountProfile optionalResponse) {
				if (error.networkResponse != null && error.networkResponse.statusCode == 404) {
					listener.onResponse();
				}
				else {
					listener.onError();
				}
			}
		});
	}

	/**
	 * Permet de poster le profile
	 * @param userId
	 * @param listener
	 */
	public void postAccountProfile(String userId, final AccountProfileListener listener) {
		// Builds {"data": {"records", "alerts", "replays", "selected_channels", "package_id"}}
		// from App and Datas. Each item is serialized with Gson and re-parsed into a JSONObject.
		final JSONObject json = new JSONObject();
		final JSONObject data = new JSONObject();

		final Gson gson = new Gson();
		try {
			final JSONArray records = new JSONArray();
			for (AccountProfile.AccountProgram ap : App.getInstance().getRecords()) {
				records.put(new JSONObject(gson.toJson(ap, AccountProfile.AccountProgram.class)));
			}
			final JSONArray alerts = new JSONArray();
			for (AlarmProgram alarm : App.getInstance().getAlarms().values()) {
				// Alarms are converted through mProfile, so it must already be set, as initialize
				// ensures.
				alerts.put(new JSONObject(gson.toJson(mProfile.toAlert(alarm), AccountProfile.AccountAlert.class)));
			}
			final JSONArray replays = new JSONArray();
			for (AccountProfile.AccountProgram ap : App.getInstance().getReplays()) {
				replays.put(new JSONObject(gson.toJson(ap, AccountProfile.AccountProgram.class)));
			}
			final JSONArray channels = new JSONArray();
			for (Channel channel : Datas.getInstance().getSelectedChannels()) {
				channels.put(new JSONObject(gson.toJson(mProfile.toChannel(channel), AccountProfile.AccountChannel.class)));
			}
			final int packageId = Datas.getInstance().getSelectedPackageId();
			data.put("records", records);
			data.put("alerts", alerts);
			data.put("replays", replays);
			data.put("selected_channels", channels);
			data.put("package_id", packageId);

			json.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The parsed reply and the cached fallback are both ignored. Only success or failure is
		// reported.
		Parser.postAccountProfile(userId, json, new GsonRequest.Listener<AccountProfile>() {
			@Override
			public void onResponse(AccountProfile response, boolean fromCacheDisc) {
				listener.onResponse();
			}
		}, new GsonRequest.ErrorListener<AccountProfile>() {
			@Override
			public void onErrorResponse(VolleyError error, AccountProfile optionalResponse) {
				listener.onError();
			}
		});

	}
	
	

	// #########################
	// # Interface et Listener
	// #########################
	/**
	 * Interface de retour des listener
	 *
	 */
	public interface AccountListener {
		/**
		 * For a password reset, all three values are null. Error messages are empty for network
		 * failures.
		 */
		void onResponse(String userId, String userName, String userEmail);
		void onError(String error);
	}
	
	public interface DisconnectListener {
		/**
		 * Called once the profile push and the forced channel refresh have both finished.
		 */
		void onSuccess();
		void onError();
	}
	
	/**
	 * Interface pour le retour du profile
	 */
	public interface AccountProfileListener {
		/**
		 * Signals completion only. The profile data itself lands in mProfile, App and Datas.
		 */
		void onResponse();
		void onError();
	}
}
