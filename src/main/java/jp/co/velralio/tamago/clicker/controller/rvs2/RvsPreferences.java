/*
 * Stores the server check status as an enum name in the app's private shared preferences and reads
 * a push-enabled flag from the same file. It also builds the ping URL, with or without a module
 * id. These methods are static; getInstance creates, on first call, an instance that holds no
 * state.
 */
package jp.co.velralio.tamago.clicker.controller.rvs2;

import android.content.Context;
import android.content.SharedPreferences;

import jp.co.velralio.tamago.clicker.controller.support.StringUtil;

public final class RvsPreferences
{
	private static RvsPreferences instance;

	public static enum RvsStatus
	{
		RVS_OK, RVS_NG, IN_PROGRESS, NOT_SET;
	}

	public static RvsPreferences getInstance()
	{
		if (instance == null)
			instance = new RvsPreferences();
		return instance;
	}

	/**
	 * A null context or missing key gives NOT_SET. A stored string matching no constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	public static RvsStatus getStatus(Context context)
	{
		RvsStatus result = RvsStatus.NOT_SET;
		if (context != null)
		{
			SharedPreferences sp = context.getSharedPreferences("jp.co.velralio.tamago.clicker_preferences",
					Context.MODE_PRIVATE);
			String resultName = sp.getString(KEY_RVS_STATUS, RvsStatus.NOT_SET.name());
			if (resultName != null)
				result = RvsStatus.valueOf(resultName);
		}
		return result;
	}

	/**
	 * A null status leaves the stored value unchanged; commit writes synchronously.
	 */
	public static void setStatus(RvsStatus status, Context context)
	{
		if (status == null)
			return;
		SharedPreferences sp = context.getSharedPreferences("jp.co.velralio.tamago.clicker_preferences",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(KEY_RVS_STATUS, status.name());
		editor.commit();
	}

	public static boolean isPushEnabled(Context context)
	{
		boolean result = false;
		if (context != null)
		{
			SharedPreferences sp = context.getSharedPreferences("jp.co.velralio.tamago.clicker_preferences",
					Context.MODE_PRIVATE);
			result = sp.getBoolean(KEY_PUSH_STATUS, false);
		}
		return result;
	}

	/**
	 * A non-empty module id is added as a Clicker-ModuleID query parameter to the ping path; a
	 * null or empty id gives the bare ping path.
	 */
	public static String buildPingUrl(String moduleId)
	{
		if (StringUtil.isNotEmpty(moduleId))
			return String.format("https://%s/ping?Clicker-ModuleID=%s", "api.service.example/v2/public", moduleId);
		else
			return String.format("https://%s/ping", "api.service.example/v2/public");
	}

	private static final String KEY_RVS_STATUS = "pref_rvs_server_checking_status";

	private static final String KEY_PUSH_STATUS = "pref_rvs_server_push_enabled_status";
}
