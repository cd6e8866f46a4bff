package com.renlavel.core;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int renlavel_notification_icon = 2131165443;
  }

  public static final class plurals {
    private plurals() {}

    public static int renlavel_faded_text = 2131623937;

    public static int renlavel_faded_title = 2131623938;

    public static int renlavel_lifetime_days = 2131623939;

    public static int renlavel_lifetime_hours = 2131623940;

    public static int renlavel_lifetime_months = 2131623941;

    public static int renlavel_lifetime_weeks = 2131623942;
  }

  public static final class string {
    private string() {}

    public static int renlavel_action_day = 2131755346;

    public static int renlavel_action_keep = 2131755347;

    public static int renlavel_action_week = 2131755348;

    public static int renlavel_channel_faded_description = 2131755349;

    public static int renlavel_channel_faded_name = 2131755350;

    public static int renlavel_channel_new_description = 2131755351;

    public static int renlavel_channel_new_name = 2131755352;

    public static int renlavel_keep_text = 2131755353;

    public static int renlavel_keep_title = 2131755354;
  }
}
