/*
 * Collects the string keys and values that name analytics events and their parameters in one
 * place. Every member is a public static String and there are no methods. None of the fields is
 * final, so an assignment anywhere changes the value every reader sees.
 */
package com.video.animation.maker.prefs;

public class AnalyticsEvents {

  /**
   * Parameter key, followed by the source values grouped with it: studio, projects, movies, view
   * player and export.
   */
  public static String fromParam = "from";
  public static String studioSource = "studio";
  public static String projectsSource = "projects";
  public static String moviesSource = "movies";
  public static String viewPlayerSource = "view_player";
  public static String exportSource = "export";

  /**
   * Parameter key, grouped with the three target values that follow it.
   */
  public static String viaParam = "via";
  public static String youtubeTarget = "youtube";
  public static String facebookTarget = "facebook";
  public static String androidTarget = "android";

  public static String errorParam = "err";
  public static String stateParam = "state";
  public static String actionParam = "action";
  public static String frameCountParam = "frame_count";

  /**
   * Project lifecycle event names; every string value in this class is lowercase snake_case.
   */
  public static String projectNewEvent = "project_new";
  public static String projectOpenEvent = "project_open";
  public static String projectCloneEvent = "project_clone";
  public static String projectDeleteEvent = "project_delete";

  public static String moviePlayEvent = "movie_play";
  public static String movieDeleteEvent = "movie_delete";
  public static String movieShareEvent = "movie_share";

  public static String shareProjectEvent = "share_project";
  public static String importProjectEvent = "import_project";
  public static String movieRenderEvent = "movie_render";

  /**
   * Event name, grouped with the enabled and disabled values that follow it.
   */
  public static String studioOnionStateChangeEvent = "studio_onion_state_change";
  public static String enabledValue = "enabled";
  public static String disabledValue = "disabled";

  public static String studioCopyEvent = "studio_copy";
  public static String studioPasteEvent = "studio_paste";

  /**
   * Every value in this group starts with frames_viewer_, matching the framesViewer field prefix.
   */
  public static String framesViewerCopyEvent = "frames_viewer_copy";
  public static String framesViewerPasteEvent = "frames_viewer_paste";
  public static String framesViewerDeleteEvent = "frames_viewer_delete";
  public static String framesViewerNewFrameEvent = "frames_viewer_new_frame";
  public static String framesViewerMoveFramesEvent = "frames_viewer_move_frames";
  public static String framesViewerShareFrameEvent = "frames_viewer_share_frame";

  /**
   * Events for screens or panels being opened; each value ends in _open.
   */
  public static String backgroundEditOpenEvent = "background_edit_open";
  public static String framesViewerOpenEvent = "frames_viewer_open";
  public static String onionSettingsOpenEvent = "onion_settings_open";
  public static String projectSettingsOpenEvent = "project_settings_open";
  public static String movieExportOpenEvent = "movie_export_open";

  /**
   * Settings toggle events; the two touch values carry a settings_ prefix that their field names
   * lack.
   */
  public static String watermarkDisabledEvent = "watermark_disabled";
  public static String touchPressureDisabledEvent = "settings_touch_pressure_disabled";
  public static String touchPenOnlyEnabledEvent = "settings_touch_pen_only_enabled";
  public static String rulerEnabledEvent = "ruler_enabled";

  /**
   * Every value in this group starts with studio_.
   */
  public static String studioUndoEvent = "studio_undo";
  public static String studioRedoEvent = "studio_redo";
  public static String studioDrawToolEvent = "studio_draw_tool";
  public static String studioEraserToolEvent = "studio_eraser_tool";
  public static String studioFillEvent = "studio_fill";
  public static String studioRulerEvent = "studio_ruler";
  public static String studioLassoEvent = "studio_lasso";
  public static String studioTextEvent = "studio_text";
  public static String studioMoviePreviewEvent = "studio_movie_preview";
  public static String studioLayersEvent = "studio_layers";
  public static String studioResetZoomEvent = "studio_reset_zoom";

  public static String studioBackHomeEvent = "studio_back_home";

  public static String projectOpenFailedEvent = "project_open_failed";

}
