package com.telrolin.yesmyqueen.playgames;

/** String resources for the Play Games package. */
public final class R {
  private R() {}

  public static final class string {
    private string() {}

    public static int ymq_achievement_BLOOD_QUEEN = 2131361839;
    public static int ymq_achievement_BLOOD_QUEEN_FINALE = 2131361840;
    public static int ymq_achievement_BLOOD_QUEEN_STORY = 2131361841;
    public static int ymq_achievement_COMMANDER = 2131361842;
    public static int ymq_achievement_COMMANDER_STORY = 2131361843;
    public static int ymq_achievement_DANCE_MONARCH = 2131361844;
    public static int ymq_achievement_DANCE_MONARCH_STORY = 2131361845;
    public static int ymq_achievement_GUARD = 2131361846;
    public static int ymq_achievement_GUARD_STORY = 2131361847;
    public static int ymq_achievement_MARZIN = 2131361848;
    public static int ymq_achievement_MARZIN_STORY = 2131361849;
    public static int ymq_achievement_MELANCHOLY_QUEEN = 2131361850;
    public static int ymq_achievement_MELANCHOLY_QUEEN_STORY = 2131361851;
    public static int ymq_achievement_MIMIC = 2131361852;
    public static int ymq_achievement_MIMIC_STORY = 2131361853;
    public static int ymq_achievement_NO_SCROLL = 2131361854;
    public static int ymq_achievement_YUKI = 2131361855;
    public static int ymq_achievement_YUKI_STORY = 2131361856;
    public static int ymq_play_games_project_id = 2131361857;
  }
}
