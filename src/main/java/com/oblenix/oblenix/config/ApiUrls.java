/*
 * Holds the server endpoints the app calls as string constants, plus static helpers that put
 * numeric ids into path templates. Almost every constant is base_url with a path appended, so
 * changing that one field moves them all; get_ip_location, paperwork_get_client_token and
 * paperwork_checkout point at other hosts and do not follow it. Templates containing %d are filled
 * by String.format under Locale.ROOT. Most templates are private and reachable only through a
 * matching helper, while a few public ones are left for the caller to format. No field changes
 * after class initialization, so there is no shared mutable state and no required call order.
 */
package com.oblenix.oblenix.config;

import com.oblenix.oblenix.model.User;

import java.util.Locale;

public class ApiUrls {

	/**
	 * A compile-time constant, so every concatenation built from it is also a constant that Java
	 * inlines into the classes that read it; code compiled against an older value keeps that value
	 * until it is recompiled.
	 */
	public static final String base_url = "https://prod-v2.carematch.example";
	public static final String login = base_url + "/auth/login";
	public static final String sign_up = base_url + "/api/users";
	public static final String upload_avatar = base_url + "/uploads/upload_avatar";
	public static final String send_image = base_url + "/uploads/upload_message_photo";
	public static final String logger = base_url + "/api/loggers";
	public static final String send_message = base_url + "/api/messages";
	public static final String make_appointment = base_url + "/api/make_appointment";
	public static final String request_verify_code = base_url + "/auth/request_verify_code";
	public static final String verify_code_phone = base_url
			+ "/auth/request_verify_code_via_phone";

	public static final String upload_verification_document = base_url
			+ "/api/upload_verification_document";

	public static final String submit_basic_info_verification = base_url
			+ "/api/submit_basic_info_verification";

	public static final String signin_with_verify_sms_code = base_url
			+ "/api/signin_with_verify_sms_code";

	/**
	 * Private template, so callers get a usable URL only through get_notification_list(int), which
	 * fills the user id.
	 */
	private static final String get_notification_list = base_url
			+ "/api/users/%d/notifications";

	public static final String check_upgrade_level = base_url + "/api/check_upgrade_level";

	public static final String check_phone_existence = base_url + "/api/check_phone_existence";

	public static final String check_phone_username_existence = base_url + "/api/check_phone_username_existence";

	public static final String search_forum_posts = base_url + "/api/search_forum_posts";

	/**
	 * Holds the same path as archive_conversation, so both produce identical URLs for the same id.
	 */
	private static final String get_conversation_by_conversation_id = base_url
			+ "/api/conversations/%d";

	/**
	 * The trailing slash means callers append the profile id directly, e.g. a value of 12 yields
	 * ".../api/foreign_helper_profiles/12".
	 */
	public static final String update_foreign_profile = base_url + "/api/foreign_helper_profiles/";
	private static final String get_foreign_profile_by_profileid = base_url
			+ "/api/foreign_helper_profiles/%d";
	private static final String get_foreign_helper_job_posts_by_jobID = base_url
			+ "/api/foreign_helper_job_posts/%d";

	private static final String get_conversation_list = base_url
			+ "/api/users/%d/conversations";

	public static final String update_foreign_helper_job_post  = base_url + "/api/foreign_helper_job_posts/";
	private static final String my_foreign_job_post = base_url
			+ "/api/users/%d/foreign_helper_job_posts";

	private static final String get_full_messages = base_url
			+ "/api/conversations/%d/messages";

	private static final String my_favorites_url = base_url
			+ "/api/users/%d/favorites";

	/**
	 * Two placeholders that String.format fills in argument order, first the user id and then the
	 * favourite id.
	 */
	private static final String delete_my_favourites_url = base_url
			+ "/api/users/%d/favorites/%d";

	/**
	 * Unlike update_foreign_helper_job_post, this has no trailing slash and is used as is, with no
	 * id appended.
	 */
	public static final String create_foreign_helper_job_post = base_url + "/api/foreign_helper_job_posts";

	private static final String unread = base_url + "/api/users/%d/unread";

	public static final String fetch_all_in_app_individual_job_posts = base_url
			+ "/api/fetch_all_in_app_individual_job_posts";

	public static final String fetch_all_in_app_agency_helper_profiles = base_url
			+ "/api/fetch_all_in_app_agency_helper_profiles";

	public static final String modify_phone = base_url + "/api/modify_phone_number";

	public static final String fetch_all_in_app_individual_helper_profiles = base_url
			+ "/api/fetch_all_in_app_individual_helper_profiles";

	public static final String verify_phone = base_url + "/api/verify_phone_number";
	private static final String get_employer_profile = base_url
			+ "/api/users/%d/employer_profile";

	private static final String fetch_user = base_url + "/api/fetch_user/%d";

	/**
	 * Public and still containing %d, with no helper in this class that formats it;
	 * fetchForeignProfileUrl rebuilds the same path on its own instead of reading this field.
	 */
	public static final String fetch_user_foreign_helper_profile = base_url
			+ "/api/users/%d/fetch_user_foreign_helper_profile";

	public static final String fetch_forum_posts_by_topic = base_url
			+ "/api/fetch_forum_posts_by_topic";

	public static final String fetch_all_in_app_agency_job_posts = base_url
			+ "/api/fetch_all_in_app_agency_job_posts";

	/**
	 * Public template with a %d and no helper here, so callers must format it themselves or the
	 * literal "%d" stays in the URL.
	 */
	public static final String update_user = base_url + "/api/users/%d";

	public static final String create_forum_post = base_url
			+ "/api/create_forum_post";

	public static final String send_connect_request = base_url
			+ "/api/send_connect_request";

	public static final String fetch_forum_post_comments = base_url
			+ "/api/fetch_forum_post_comments";

	public static final String comment_forum_post = base_url
			+ "/api/comment_forum_post";

	public static final String like_forum_post = base_url + "/api/like_forum_post";

	public static final String remove_like_forum_post = base_url
			+ "/api/remove_like_forum_post";

	public static final String like_forum_comment = base_url
			+ "/api/like_forum_comment";
	public static final String fetch_helper_appointments = base_url
			+ "/api/fetch_helper_appointments";
	public static final String fetch_employer_appointments = base_url
			+ "/api/fetch_employer_appointments";

	public static final String check_last_appointment = base_url
			+ "/api/check_last_appointment";

	public static final String show_latest_promot_config = base_url
			+ "/api/show_latest_promot_config";

	public static final String delete_document = base_url + "/api/delete_document";

	public static final String remove_like_forum_comment = base_url
			+ "/api/remove_like_forum_comment";

	// ACCEPT request api
	public static final String accept_request = base_url + "/api/accept_request";

	public static final String content_report = base_url + "/api/content_reports";

	public static final String block_user = base_url + "/api/block_user";

	public static final String reset_password = base_url + "/auth/reset_password";

	public static final String decline_request = base_url + "/api/decline_request";

	public static final String check_facebook_id_existence = base_url
			+ "/auth/check_facebook_id_existence";

	/**
	 * Shares its name with the get_agency_profile(int) method; Java keeps field and method names
	 * apart, so both can exist.
	 */
	public static final String get_agency_profile = base_url
			+ "/api/users/%d/agency_profile";

	public static final String upload_foreign_helper_video = base_url
			+ "/uploads/upload_foreign_helper_video";

	public static final String create_favorites = base_url + "/api/favorites";

	/**
	 * The trailing slash leaves room for an appended post id, the same pattern as appointments,
	 * paperwork_applications and update_employer_profile.
	 */
	public static final String forum_posts = base_url + "/api/forum_posts/";

	public static final String search_helper_profiles_by_name = base_url
			+ "/api/search_helper_profiles_by_name";

	public static final String check_favorite = base_url + "/api/check_favorite";

	public static final String appointments = base_url + "/api/appointments/";

	/**
	 * Not derived from base_url, and it ends with an open query parameter so that
	 * getReturnIpLocation can append the address.
	 */
	public static final String get_ip_location = "https://tools.keycdn.com/geo.json?host=";

	public static final String fetch_popular_forum_posts = base_url
			+ "/api/fetch_popular_forum_posts";

	public static final String filter_agency_profiles_by_tags = base_url
			+ "/api/filter_agency_profiles_by_tags";

	public static final String search_helper_profiles_by_fields = base_url
			+ "/api/search_helper_profiles_by_fields";

	public static final String submit_referral_code = base_url + "/api/submit_referral_code";

	public static final String get_agency_logos = base_url + "/api/get_agency_logos";

	public static final String fetch_all_requests = base_url
			+ "/api/fetch_all_requests";

	public static final String get_system_notices = base_url
			+ "/api/get_system_notices";
	public static final String fetch_user_guides = base_url
			+ "/api/fetch_user_guides";
	public static final String fetch_my_foreign_helper_profile = base_url + "/api/fetch_my_foreign_helper_profile";

	public static final String get_conversation_by_user_id = base_url + "/api/get_conversation";

	public static final String search_job_posts_by_employer_username = base_url
			+ "/api/search_job_posts_by_employer_username";

	public static final String get_my_referred_list = base_url + "/api/get_my_referred_list";

	public static final String search_job_posts_by_fields = base_url
			+ "/api/search_job_posts_by_fields";

	public static final String update_employer_profile = base_url
			+ "/api/employer_profiles/";

	public static final String update_appointment = base_url + "/api/update_appointment";

	public static final String clear_notification_unread = base_url + "/api/clear_notification_unread";

	public static final String send_avatar = base_url + "/api/send_helper_photo_message";

	// App log

	public static final String app_user_job_post_session_start = base_url + "/api/app_user_job_post_session_start";
	public static final String app_user_job_post_session_stop = base_url + "/api/app_user_job_post_session_stop";

	public static final String app_user_helper_profile_session_start = base_url + "/api/app_user_helper_profile_session_start";
	public static final String app_user_helper_profile_session_stop = base_url + "/api/app_user_helper_profile_session_stop";
	public static final String accept_appointment = base_url + "/api/accept_appointment";
	
	public static final String decline_appointment = base_url + "/api/decline_appointment";

	public static final String cancel_appointment = base_url + "/api/cancel_appointment";

	public static final String fetch_connected_users = base_url
			+ "/api/fetch_connected_users";

	public static final String app_user_session_start = base_url + "/api/app_user_session_start";
	public static final String app_user_session_stop = base_url + "/api/app_user_session_stop";

	private static final String add_work_exp= base_url
			+ "/api/foreign_helper_profiles/%d/work_experiences";

	/**
	 * Public template that callers can format themselves or pass through
	 * getReturnArchiveConversationURL.
	 */
	public static final String get_archive_conversation = base_url
			+ "/api/users/%d/archived_conversations";
	/**
	 * Holds exactly the same string as delete_work_exp, so the URL alone does not tell an update
	 * from a delete.
	 */
	private static final String update_work_exp = base_url
			+ "/api/foreign_helper_profiles/%d/work_experiences/%d";

	private static final String delete_work_exp = base_url
			+ "/api/foreign_helper_profiles/%d/work_experiences/%d";

	/**
	 * Public and containing %d; getArchiveConversationURL is the helper that formats it.
	 */
	public static final String archive_conversation = base_url
			+ "/api/conversations/%d";

	/**
	 * Builds the path inline rather than from fetch_user_foreign_helper_profile, but gives the
	 * same result, e.g. userid 5 gives base_url +
	 * "/api/users/5/fetch_user_foreign_helper_profile".
	 */
	public static String fetchForeignProfileUrl(int userid) {
		// Locale.ROOT keeps %d as plain ASCII digits; under some default locales String.format
		// would print other digit characters, and the server path would not match.
		return String
				.format(Locale.ROOT, base_url + "/api/users/%d/fetch_user_foreign_helper_profile",
						userid);

	}

	public static String get_foreign_profile_by_profileid(int profileID) {

		// Inside the method the bare name refers to the private field of the same name, because
		// Java resolves field and method names separately.
		return String.format(Locale.ROOT, get_foreign_profile_by_profileid, profileID);
	}

	public static final String paperwork_applications = base_url + "/api/paperwork_applications/";

	public static final String paperwork_get_applications = base_url + "/api/applicant_get_paperwork_applications";

	/**
	 * Points at a separate host rather than base_url, as paperwork_checkout below does, so
	 * changing base_url leaves both unchanged.
	 */
	public static final String paperwork_get_client_token = "https://paypal.carematch.example/get_client_token.php";

	public static final String paperwork_checkout = "https://paypal.carematch.example/create_a_transaction.php";

	public static final String employer_submit_paperwork_application_from_apps = base_url + "/api/employer_submit_paperwork_application_from_apps";
	
	public static final String fetch_paperwork_services_by_location = base_url +"/api/fetch_paperwork_services_by_location";

	public static final String employer_submit_agency_helper_order_from_apps = base_url + "/api/employer_submit_agency_helper_order_from_apps";
	
	public static final String fetch_all_in_app_individual_helper_profiles_by_location = base_url + "/api/fetch_all_in_app_individual_helper_profiles_by_location";

	public static final String fetch_all_in_app_discount_agency_helper_profiles = base_url + "/api/fetch_all_in_app_discount_agency_helper_profiles";

	public static final String fetch_extra_services_of_premium_service = base_url + "/api/fetch_extra_services_of_premium_service";
	
	/**
	 * Formats the public get_agency_profile template, e.g. agencyID 8 gives base_url +
	 * "/api/users/8/agency_profile".
	 */
	public static String get_agency_profile(int agencyID) {
		return String.format(Locale.ROOT, get_agency_profile, agencyID);
	}

	/**
	 * Example: fetch_user(42) gives base_url + "/api/fetch_user/42".
	 */
	public static String fetch_user(int user_id) {
		return String.format(Locale.ROOT, fetch_user, user_id);
	}

	public static String unread(int userID) {
		return String.format(Locale.ROOT, unread, userID);
	}

	public static String get_full_messages(int conversationID) {
		return String.format(Locale.ROOT, get_full_messages, conversationID);
	}

	/**
	 * Returns an empty string when me is null instead of throwing, so callers should check for ""
	 * before sending a request; my_favorites and getMyForeignJobPost(User) follow the same rule.
	 */
	public static String getEmployerProfileURL(User me) {
		if (me != null) {
			return String.format(Locale.ROOT, get_employer_profile, me.getId());
		}

		return "";
	}

	public static String my_favorites(User me) {
		if (me != null) {
			return String.format(Locale.ROOT, my_favorites_url, me.getId());
		}
		return "";
	}

	/**
	 * Unlike my_favorites, this has no null guard, so me must be non-null or me.getId() throws
	 * NullPointerException; e.g. user id 7 and favouriteID 3 give ".../api/users/7/favorites/3".
	 */
	public static String delete_my_favorites(User me, int favouriteID) {
		return String.format(Locale.ROOT, delete_my_favourites_url, me.getId(), favouriteID);
	}

	public static String get_notification_list(int userID) {
		return String.format(Locale.ROOT, get_notification_list, userID);
	}

	public static String get_conversation_list(int userID) {
		return String.format(Locale.ROOT, get_conversation_list, userID);
	}

	public static String get_conversation_by_conversation_id(int conversationID) {
		return String.format(Locale.ROOT, get_conversation_by_conversation_id,
				conversationID);
	}

	public static String get_foreign_helper_job_posts_by_jobID(int jobPostID) {
		return String.format(Locale.ROOT, get_foreign_helper_job_posts_by_jobID, jobPostID);
	}

	/**
	 * Overload for a User object; the int overload below takes the id directly and has no null
	 * case.
	 */
	public static String getMyForeignJobPost(User me) {
		if (me != null) {
			return String.format(Locale.ROOT, my_foreign_job_post, me.getId());
		}
		return "";
	}

	public static String getMyForeignJobPost(int userID) {
		return String.format(Locale.ROOT, my_foreign_job_post, userID);
	}

	/**
	 * Argument order matters: profileID fills the first %d and workexpID the second, e.g. (4, 9)
	 * gives ".../foreign_helper_profiles/4/work_experiences/9".
	 */
	public static String getUpdateWorkExpURL(int profileID, int workexpID) {
		return String.format(Locale.ROOT, update_work_exp, profileID, workexpID);
	}

	public static String getDeleteWorkExpURL(int profileID, int workexpID) {
		return String.format(Locale.ROOT, delete_work_exp, profileID, workexpID);
	}
	
	/**
	 * Fills the single profile id; the resulting collection path has no experience id, unlike the
	 * update and delete URLs.
	 */
	public static String getAddWorkExpURL(int profileID) {
		
		return String.format(Locale.ROOT, add_work_exp, profileID);
	}

	/**
	 * Formats archive_conversation, whose path equals the one from
	 * get_conversation_by_conversation_id for the same id.
	 */
	public static String getArchiveConversationURL(int id) {
			return String.format(Locale.ROOT, archive_conversation, id);
	}

	/**
	 * Despite its name, this formats the public get_archive_conversation template with a user id,
	 * e.g. 6 gives ".../api/users/6/archived_conversations".
	 */
	public static String getReturnArchiveConversationURL(int user_id) {
		return String.format(Locale.ROOT, get_archive_conversation,user_id);
	}

	public static String getReturnIpLocation(String user_ip) {
		return get_ip_location + user_ip;
	}
}
