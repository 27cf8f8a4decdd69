/*
 * Defines the integer status codes shared across the library. Zero means success, and every
 * failure is a distinct negative value. The codes are plain static final ints, so they work as
 * switch case labels and are copied into calling classes at compile time. Changing a value
 * therefore means rebuilding those callers as well. The values fall into two bands: one from -1
 * down to -74 and one from -200 down to -228, with nothing between them in this class.
 */
package com.bravetro.fclib;

public class Common {
	/**
	 * Zero is the only non-negative value, so a caller can test result < 0 to catch any failure
	 * listed here.
	 */
	public static final int ERROR_NO_ERROR                   =  0;
	public static final int ERROR_IMAGE_SIZE_MISMATCH        = -1;
	public static final int ERROR_INVALID_PARAMS             = -2;
	public static final int ERROR_INVALID_FILENAME           = -3;
	/**
	 * The first band skips some values, such as -4 and -5, so check a new code against the whole
	 * list rather than taking the number after the previous line.
	 */
	public static final int ERROR_INVALID_DEFAULT_SETTINGS   = -6;
	public static final int ERROR_OUT_OF_MEM                 = -7;
	public static final int ERROR_INVALID_CLASS_POINTER      = -8;

	/**
	 * From here the values keep decreasing, but not strictly in declaration order, so the position
	 * of a line says little about its value.
	 */
	public static final int ERROR_EMPTY_IMAGE_SOURCE         = -11;
	public static final int ERROR_INVALID_IMAGE_PATTERN_PATH = -12;
	public static final int ERROR_EMPTY_IMAGE_OUTPUT         = -13;
	/**
	 * Declared out of numeric order: -10 follows -13, so reading the file top to bottom does not
	 * give the codes sorted by value.
	 */
	public static final int ERROR_INVALID_FRAME_ID           = -10;
	public static final int ERROR_BITMAP_LOCK_PIXEL_FAILED   = -15;
	public static final int ERROR_BITMAP_UNLOCK_PIXEL_FAILED = -16;
	public static final int ERROR_BITMAP_GET_INFO_FAILED     = -17;

	public static final int ERROR_INVALID_RENDER_STATE       = -19;
	public static final int ERROR_NO_DATA_TO_RENDER          = -20;

	public static final int ERROR_DECODER_NOT_FOUND          = -21;
	public static final int ERROR_UNSUPPORTED_COLOR_SPACE    = -22;
	public static final int ERROR_UNABLE_TO_LOAD_SOME_IMAGES = -23;
	public static final int ERROR_UNABLE_TO_LOAD_IMAGES      = -24;
	public static final int ERROR_IMAGE_TYPE_UNSUPPORTED     = -25;
	/**
	 * Another out-of-order pair: -28 is declared before -27.
	 */
	public static final int ERROR_COND_WAIT_FAILED           = -28;
	public static final int ERROR_MUTEX_LOCK_FAILED          = -27;
	public static final int ERROR_INVALID_LAYERS             = -29;
	public static final int ERROR_LOAD_IMAGE_FAILED          = -30;
	public static final int ERROR_SAVE_IMAGE_FAILED          = -31;
	public static final int ERROR_OPEN_OUTPUT_FILE_FAILED    = -32;
	public static final int ERROR_USER_CANCELED              = -33;
	public static final int ERROR_ADD_VIDEO_STREAM_FAILED    = -34;
	public static final int ERROR_OPEN_CODEC_FAILED          = -35;
	public static final int ERROR_FILL_PICTURE_FAILED        = -36;

	public static final int ERROR_ENCODE_VIDEO_FRAME_FAILED  = -37;
	public static final int ERROR_WRITE_INT_VIDEO_FRAME_FAILED = -38;
	public static final int ERROR_SAVE_PIXELS_FAILED         = -39;
	public static final int ERROR_JNI_CREATE_BITMAP          = -40;
	public static final int ERROR_LOAD_PIXELS_FAILED         = -41;
	public static final int ERROR_INVALID_BITMAP_FORMAT      = -42;

	public static final int ERROR_FILE_OPEN_FAILED           = -43;
	public static final int ERROR_FILE_READ_FAILED           = -44;
	public static final int ERROR_FILE_WRITE_FAILED          = -45;

	public static final int ERROR_NOT_FOUND                  = -46;
	public static final int ERROR_LOAD_WATERMARK_FAILED      = -47;
	public static final int ERROR_END_OF_FRAMES              = -48;
	public static final int ERROR_REQUEST_EMPTY              = -49;
	public static final int ERROR_INVALID_STATE              = -50;
	public static final int ERROR_DECODER_FAILED             = -51;
	public static final int ERROR_EOF                        = -52;
	public static final int ERROR_READ_AUDIO_FRAME_FAILED    = -53;

	public static final int ERROR_AUDIO_STREAM_NOT_FOUND     = -54;
	public static final int ERROR_AUDIO_INFO_NOT_FOUND       = -55;
	public static final int ERROR_DECODER_CLOSED             = -56;
	public static final int ERROR_SEEK_FAILED                = -57;
	public static final int ERROR_FILE_CORRUPTED             = -58;
	public static final int ERROR_NO_DATA_AVAILABLE          = -59;
	public static final int ERROR_ENCODER_NOT_FOUND          = -60;
	public static final int ERROR_OPEN_FORMAT_CONTEXT_FAILED = -61;

	public static final int ERROR_SWR_INIT_FAILED            = -62;
	public static final int ERROR_SWR_CONVERT_FAILED         = -63;
	public static final int ERROR_ENCODE_AUDIO_FRAME_FAILED  = -64;
	public static final int ERROR_WRITE_FRAME_FAILED         = -65;

	public static final int ERROR_STREAM_NOT_FOUND           = -66;
	public static final int ERROR_JNI_FATAL                  = -67;
	public static final int ERROR_NO_VISIBLE_LAYERS          = -68;
	public static final int ERROR_INVALID_PROJECT_ROOT       = -69;
	public static final int ERROR_AUDIO_NOT_SUPPORTED        = -70;
	public static final int ERROR_PROJECT_ADD_FAILED         = -71;
	public static final int ERROR_INVALID_LAYER_ID           = -72;

	public static final int ERROR_DIR_CREATE_FAILED          = -73;
	/**
	 * -74 is the lowest value in the first band, so a code added to that band goes at -75 unless
	 * it fills one of the skipped values above.
	 */
	public static final int ERROR_STORAGE_SPACE_LOW          = -74;

	/**
	 * The second band starts at -200, leaving -75 to -199 free in this class. Its values run
	 * without gaps down to -228, so the next free value below it is -229.
	 */
	public static final int ERROR_INVALID_PROJECT_ID         = -200;
	public static final int ERROR_PROJECT_NOT_FOUND          = -201;
	public static final int ERROR_DB_NOT_ACCESSIBLE          = -202;
	public static final int ERROR_NO_FRAMES_AVAILABLE        = -203;
	public static final int ERROR_RENDER_CANCELED            = -204;
	public static final int ERROR_IO_EXCEPTION               = -205;
	public static final int ERROR_FILE_NOT_FOUND             = -206;
	public static final int ERROR_INVALID_DATA               = -207;
	public static final int ERROR_UNABLE_TO_CREATE_FILE      = -208;
	public static final int ERROR_INVALID_FILE               = -209;
	public static final int ERROR_RENDER_INVALID_DIMEN       = -210;
	public static final int ERROR_DIRECTORY_NOT_FOUND        = -211;
	public static final int ERROR_UPDATE_PROJECT_FAILED      = -212;
	public static final int ERROR_FRAME_ID_NOT_FOUND         = -213;
	public static final int ERROR_ADD_FRAME_FAILED           = -214;

	public static final int ERROR_ADD_NEW_PROJECT_FAILED     = -215;
	public static final int ERROR_REMOVE_FRAME_FAILED        = -216;
	public static final int ERROR_COPY_FAILED                = -217;
	public static final int ERROR_PASTE_FAILED               = -218;
	public static final int ERROR_UNABLE_TO_CREATE_DIR       = -219;
	public static final int ERROR_ADD_LAYER_FAILED           = -220;
	public static final int ERROR_STORAGE_NOT_ACCESSIBLE     = -221;
	public static final int ERROR_MOVE_FRAMES_FAILED         = -222;
	public static final int ERROR_UNDO_FAILED				 = -223;
	public static final int ERROR_INSERT_FRAMES_FAILED		 = -224;
	public static final int ERROR_NO_LAYERS_AVAILABLE		 = -225;
	public static final int ERROR_INVALID_CANVAS_SIZE		 = -226;
	public static final int ERROR_CLIPBOARD_ITEM_NOT_SUPPORTED = -227;
	/**
	 * -228 is the most negative code in the class, so a range check over every code here spans 0
	 * down to -228.
	 */
	public static final int ERROR_CLIPBOARD_EMPTY			 = -228;
}
