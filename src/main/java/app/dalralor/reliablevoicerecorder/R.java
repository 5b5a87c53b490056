package app.dalralor.reliablevoicerecorder;

/** Resource ids for the app module. */
@SuppressWarnings("all")
public final class R {

  private R() {}

  public static final class color {

    public static int launcher_background = 2131034176;

    private color() {}
  }

  public static final class drawable {

    public static int ic_arrow_back = 2131165292;

    public static int ic_check = 2131165299;

    public static int ic_forward_5 = 2131165300;

    public static int ic_launcher_foreground = 2131165301;

    public static int ic_mic = 2131165302;

    public static int ic_notification_record = 2131165303;

    public static int ic_pause = 2131165304;

    public static int ic_play = 2131165305;

    public static int ic_replay_5 = 2131165306;

    public static int ic_settings = 2131165307;

    public static int ic_stop = 2131165308;

    private drawable() {}
  }

  public static final class mipmap {

    public static int ic_launcher = 2131492864;

    private mipmap() {}
  }

  public static final class string {

    public static int app_name = 2131623964;

    public static int back = 2131623965;

    public static int cancel = 2131623973;

    public static int continue_action = 2131623994;

    public static int discard = 2131623997;

    public static int discard_message = 2131623998;

    public static int discard_title = 2131623999;

    public static int done = 2131624000;

    public static int elapsed_time_description = 2131624002;

    public static int english = 2131624003;

    public static int file_size_kb = 2131624013;

    public static int finalizing = 2131624014;

    public static int follow_system = 2131624015;

    public static int forward_5 = 2131624016;

    public static int gcm_defaultSenderId = 2131624017;

    public static int google_api_key = 2131624018;

    public static int google_app_id = 2131624019;

    public static int google_crash_reporting_api_key = 2131624020;

    public static int google_storage_bucket = 2131624021;

    public static int japanese = 2131624024;

    public static int language = 2131624025;

    public static int local_only = 2131624026;

    public static int microphone_level = 2131624083;

    public static int microphone_level_audible = 2131624084;

    public static int microphone_level_paused = 2131624085;

    public static int microphone_level_quiet = 2131624086;

    public static int microphone_level_strong = 2131624087;

    public static int microphone_rationale_message = 2131624088;

    public static int microphone_rationale_title = 2131624089;

    public static int no_recordings = 2131624091;

    public static int not_now = 2131624092;

    public static int notification_channel_description = 2131624094;

    public static int notification_channel_name = 2131624095;

    public static int notification_paused = 2131624096;

    public static int notification_recording = 2131624097;

    public static int open_settings = 2131624100;

    public static int pause = 2131624101;

    public static int pause_playback = 2131624102;

    public static int paused = 2131624103;

    public static int permission_denied_message = 2131624104;

    public static int permission_denied_title = 2131624105;

    public static int play = 2131624106;

    public static int playback_position = 2131624107;

    public static int playback_position_value = 2131624108;

    public static int preview = 2131624109;

    public static int privacy = 2131624110;

    public static int privacy_policy = 2131624111;

    public static int privacy_policy_open_failed = 2131624112;

    public static int privacy_policy_summary = 2131624113;

    public static int privacy_policy_url = 2131624114;

    public static int project_id = 2131624115;

    public static int recent_recordings = 2131624118;

    public static int record = 2131624119;

    public static int recording = 2131624120;

    public static int recording_control_description = 2131624121;

    public static int recording_file_name = 2131624122;

    public static int recovery_message = 2131624123;

    public static int recovery_title = 2131624124;

    public static int resume = 2131624125;

    public static int rewind_5 = 2131624126;

    public static int save_failed = 2131624127;

    public static int save_recording = 2131624128;

    public static int saved_safely = 2131624129;

    public static int settings = 2131624132;

    public static int simplified_chinese = 2131624133;

    public static int stop = 2131624135;

    private string() {}
  }

  public static final class style {

    public static int Theme_ReliableVoiceRecorder = 2131689741;

    private style() {}
  }

  public static final class xml {

    public static int backup_rules = 2131820544;

    public static int data_extraction_rules = 2131820545;

    public static int locales_config = 2131820546;

    private xml() {}
  }
}
