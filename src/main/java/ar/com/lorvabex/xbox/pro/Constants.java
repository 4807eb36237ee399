/*
 * Holds shared constants: cache file names, broadcast action names with their extras, scheme and
 * permission, status and screen codes, date-format codes, HTTP header strings and OAuth endpoints.
 * TopActivity reads the action names, SCHEME, PERMISSION_DATA, DATA and DATA_EXTRA to receive
 * results.
 */
package ar.com.lorvabex.xbox.pro;

public class Constants {
	/**
	 * Some names begin with an underscore and others, such as FEEDBACK_FILE, do not.
	 * ACHIEVEMENTS_FILE alone has no .json extension and ends in an underscore.
	 */
	public static final String ACHIEVEMENTS_FILE = "_achievements_";
	public static final String AVATARURL = "http://avatar.xboxlive.com/avatar/";	
	public static final String FRIENDS_FILE = "_friends.json";
	public static final String FRIEND_FILE = "_friend.json";
	public static final String GAMER_FILE = "_gamer.json";	
	public static final String FEEDBACK_FILE = "feedback.json";	
	public static final String GAMES_FILE = "_games.json";
	public static final String BLOG_FILE = "_blog.json";
	public static final String BLOG_COMMENTS_FILE = "_blog_comments.json";
	public static final String MESSAGES_FILE = "_messages.json";
	public static final String GAMES_LIST_FILE = "games_list.json";
	public static final String ACHIEVEMENTS_LIST_FILE = "_achievements_list.json";
	public static final String WALL_FILE = "wall_items.json";
	public static final String WALL_PRIVATE_FILE = "wall_private_items.json";
	public static final String WALL_SEND_FILE = "wall_send_items.json";
	public static final String USER_EVENTS_FILE = "user_events.json";
	public static final String RANKING_FILE = "ranking_items.json";
	/**
	 * The leading dot makes this a hidden directory name on Android's Linux file systems.
	 */
	public static final String PATH = "/.XBOXLiveStatisticsPRO";	
	
	/**
	 * Broadcast action names; TopActivity's filter lists every one except the five event actions
	 * below.
	 */
	public static final String ACTION_LOGIN = "xbox_login";
	public static final String ACTION_GET_GAMER = "xbox_get_gamer";	
	/**
	 * ADD, DELETE, REGISTER, UNREGISTER and GET_EVENTS are absent from TopActivity's filter, so
	 * its receiver gets none of them.
	 */
	public static final String ACTION_ADD_EVENT = "xbox_add_event";
	public static final String ACTION_DELETE_EVENT = "xbox_delete_event";
	public static final String ACTION_REGISTER_EVENT = "xbox_register_event";
	public static final String ACTION_UNREGISTER_EVENT = "xbox_unregister_event";	
	public static final String ACTION_GET_EVENTS = "xbox_get_events";
	public static final String ACTION_GET_FRIENDS = "xbox_get_friends";
	public static final String ACTION_GET_MESSAGES = "xbox_get_messages";
	public static final String ACTION_GET_PROFILE = "xbox_get_profile";
	public static final String ACTION_GET_FRIEND = "xbox_get_friend";
	public static final String ACTION_UPDATE_PROFILE = "xbox_update_profile";
	public static final String ACTION_DELETE_MESSAGE = "xbox_delete_message";
	public static final String ACTION_READ_MESSAGE = "xbox_read_message";
	public static final String ACTION_SEND_MESSAGE = "xbox_send_message";	
	public static final String ACTION_GET_MESSAGE = "xbox_get_message";
	/**
	 * For this action TopActivity reads DATA as the text to show and turns it red when DATA_EXTRA
	 * has any value.
	 */
	public static final String ACTION_BROADCAST_MESSAGE = "xbox_broadcast_message";	
	public static final String ACTION_GET_GAMES = "xbox_get_games";
	public static final String ACTION_GET_ACHIEVEMENTS = "xbox_get_achievements";
	public static final String ACTION_GET_GAMES_LIST = "xbox_get_games_list";
	public static final String ACTION_GET_ACHIEVEMENTS_LIST = "xbox_get_achievements_list";
	public static final String ACTION_SEND_FEEDBACK = "xbox_send_feedback";
	public static final String ACTION_GET_FEEDBACK = "xbox_get_feedback";
	public static final String ACTION_GET_WALL_ITEMS = "xbox_get_wall_items";	
	public static final String ACTION_GET_RANKING = "xbox_get_ranking";	
	public static final String ACTION_GET_FRIEND_GAMES = "xbox_get_friend_games";
	public static final String ACTION_GET_FRIEND_ACHIEVEMENTS = "xbox_get_friend_achievements";
	public static final String ACTION_GET_FRIEND_FRIENDS = "xbox_get_friend_friends";
	public static final String ACTION_GET_REVIEW = "xbox_get_review";
	public static final String ACTION_SET_REVIEW = "xbox_set_review";
	public static final String ACTION_GET_USER_REVIEWS = "xbox_get_user_reviews";
	public static final String ACTION_GET_REVIEWS = "xbox_get_reviews";
	public static final String ACTION_GET_BLOG_ITEMS = "xbox_get_blog_items";
	public static final String ACTION_GET_BLOG_COMMENTS = "xbox_get_blog_comments";
	
	
	/**
	 * Status codes: errors are negative, NO_ERROR is 0, and progress and success are positive.
	 * Values repeat across groups (LOGIN_IN and FRIENDS are both 1), so a code has meaning only
	 * within its group.
	 */
	public static final int FRIENDS_UNAVAILABLE = -100;	
	public static final int OTHER_ERRORS = -1000;
	public static final int NO_ERROR = 0;
	public static final int NO_NETWORK = -10;
	
	public static final int LOGIN_IN = 1;
	public static final int LOGIN_OK = 10;
	public static final int LOGIN_ERROR = -1;
	
	public static final int FRIENDS_OK = 1000;
	public static final int OFF_PEAK = 2000;
	
	public static final int GETTING_FRIENDS = 100;
	
	/**
	 * TopActivity's filter adds this as a data scheme, so a broadcast matches only if it carries a
	 * data URI with this scheme. An intent with no data is not delivered.
	 */
	public static final String SCHEME = "scheme_xbox_lite";
	/** Held only by apps signed as this one: the screens take data broadcasts from them alone. */
	public static final String PERMISSION_DATA = "ar.com.lorvabex.xbox.pro.permission.DATA";
	
	/**
	 * A desktop browser User-Agent string.
	 */
	public static final String AGENT = "Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 6.1; Trident/4.0; SLCC2; .NET CLR 2.0.50727; .NET CLR 3.5.30729; .NET CLR 3.0.30729; Media Center PC 6.0; InfoPath.3)";
	public static final String ACCEPT = "image/gif, image/x-xbitmap, image/jpeg, image/pjpeg, application/vnd.ms-powerpoint, application/vnd.ms-excel, application/msword, application/x-shockwave-flash, application/json, text/javascript, */*";
	
	/**
	 * The codes are not in declaration order: MMDDYYYY is 0, DDMMYYYY is 1 and YYYYMMDD is 2.
	 */
	public static final int YYYYMMDD = 2;
	public static final int MMDDYYYY = 0;
	public static final int DDMMYYYY = 1;
	
	/**
	 * Key of a broadcast's payload. It is read as a Serializable for onFinishBackground and as a
	 * String for the message banner.
	 */
	public static final String DATA = "xbox_data";
	
	/**
	 * Only whether it is present matters in TopActivity.
	 */
	public static final String DATA_EXTRA = "xbox_data_extra";
	
	/**
	 * Screen or menu codes 0 to 15, one per value. TopActivity's default gesture preferences "1",
	 * "2", "0" and "4" equal the values of FRIENDS, GAMES, MESSAGES and REFRESH.
	 */
	public static final int MESSAGES = 0;
	public static final int FRIENDS = 1;
	public static final int GAMES = 2;
	public static final int EVENTS = 3;	
	public static final int REFRESH = 4;
	public static final int PREFERENCES = 5;
	public static final int FEEDBACK = 6;
	public static final int HELP = 7;
	public static final int SIGNOUT = 8;
	public static final int PROFILE = 9;	
	public static final int GIVEAWAY = 10;
	public static final int GUIDES = 11;
	public static final int SOCIAL = 12;
	public static final int RSS = 13;
	public static final int RANKING = 14;
	public static final int REVIEWS = 15;
	
	/**
	 * Read through the two getters below.
	 */
	private static String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
	private static String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";

	public static  String getConsumerKey() {
		return CONSUMER_KEY;
	}

	public static String getConsumerSecret() {
		return CONSUMER_SECRET;
	}
	
	//---------------------  TWITTER -------------------------------
	public static final String REQUEST_URL = "https://api.twitter.com/oauth/request_token";
	/**
	 * Standard OAuth 1.0a order: get a request token from REQUEST_URL, get the user's approval at
	 * AUTH_URL, then get an access token from this URL.
	 */
	public static final String ACCESS_TOKEN_URL = "https://api.twitter.com/oauth/access_token";
	public static final String AUTH_URL = "https://api.twitter.com/oauth/authorize";
	/**
	 * The provider redirects to this custom-scheme URI after the user approves.
	 */
	public static final String CALLBACK_URL = "XBOXOauthTwitter://twitt";
	
	public int SWIPE_MIN_DISTANCE_PIXEL = 0;
}
