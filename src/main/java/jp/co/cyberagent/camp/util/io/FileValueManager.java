/*
 * Reads, writes and probes small one-value text files, resolving each storage key to a file name
 * through TrackingConst.FILE_MAP. Reads and existence checks can target either the APK's assets or
 * the app's private files directory, chosen by an internal destination flag, while writes only go
 * to the private files directory. Each value is stored as plain text and read back as a single
 * line. Streams are opened and closed within one call, and I/O failures surface as the package's
 * checked exceptions.
 */
package jp.co.cyberagent.camp.util.io;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import jp.co.cyberagent.camp.util.TrackingConst;
import jp.co.cyberagent.camp.util.io.exception.FileFoundException;
import jp.co.cyberagent.camp.util.io.exception.FileReadException;
import jp.co.cyberagent.camp.util.io.exception.FileWriteException;

/**
 * 通常のファイル情報へのアクセスを管理するクラスです.
 */
public final class FileValueManager {

    /**
     * 値が保存されている箇所がassetsであることを示します.
     */
    private static int FILE_DEST_ASSETS = 1;

    /**
     * 値が保存されている箇所がAppContext配下であることを示します.
     */
    private static int FILE_DEST_CONTEXT = 2;

    /**
     * ユーティリティクラスとするため、newさせない.
     */
    private FileValueManager() {
    }

    /**
     * assetsのファイルから指定のキー値に対応した値を取得します.
     * @param context コンテキスト
     * @param key キー値
     * @return 保存されていた値
     * @throws  FileReadException 読み込みに失敗した場合
     */
    public static final String getAssetsValue(final Context context, final String key)
            throws FileReadException {
        return getValue(context, key, FILE_DEST_ASSETS);
    }


    /**
     * AppContext以下のファイルから指定のキー値に対応した値を取得します.
     * @param context コンテキスト
     * @param key キー値
     * @return 保存されていた値
     * @throws FileReadException 読み込みに失敗した場合
     */
    public static final String getApplicationContextValue(final Context context, final String key)
            throws FileReadException {
        return getValue(context, key, FILE_DEST_CONTEXT);
    }

    /**
     * ファイル値取得共通処理.
     * @param context コンテキスト
     * @param key キー値
     * @param targetFile 参照先
     * @return 取得結果
     * @throws FileReadException 読み込みに失敗した場合
     */
    private static String getValue(final Context context, final String key, final int targetFile)
            throws FileReadException {
        InputStream is = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        String reValue = null;
        // Any destination value other than FILE_DEST_ASSETS opens the private file, and any
        // exception while opening or reading, not just IOException, becomes FileReadException.
        try {
            // 参照先に応じてファイルを開く
            if (targetFile == FILE_DEST_ASSETS) {
                is = context.getAssets().open(TrackingConst.FILE_MAP.get(key));
            } else {
                is = context.openFileInput(TrackingConst.FILE_MAP.get(key));
            }
            isr = new InputStreamReader(is);
            br = new BufferedReader(isr);
            // Only the first line is returned: a file holding "abc\ndef" yields "abc", and an
            // empty file yields null rather than an empty string.
            reValue = br.readLine();
        } catch (Exception e) {
            throw new FileReadException();
        } finally {
            // Wrappers are closed outermost first; an IOException while closing also raises
            // FileReadException, so a value already read is not returned.
            try {
                if (null != br) {
                    br.close();
                }
                if (null != isr) {
                    isr.close();
                }
                if (null != is) {
                    is.close();
                }
            } catch (IOException e) {
                throw new FileReadException();
            }
        }
        return reValue;
    }

    /**
     * AppContext以下の指定ファイルの存在を確認します.
     * @param context コンテキスト
     * @param key キー
     * @return 発見できたかどうか
     * @throws FileFoundException ファイルのクローズに失敗した場合
     */
    public static final boolean isFoundApplicationContextFile(final Context context, final String key)
            throws FileFoundException {
        // Uses the application context for private files, whereas isFoundAssetsFile uses the
        // context it was given.
        return isFoundFile(context.getApplicationContext(), key, FILE_DEST_CONTEXT);
    }

    /**
     * Assets以下の指定ファイルの存在を確認します.
     * @param context コンテキスト
     * @param key キー
     * @return 発見できたかどうか
     * @throws FileFoundException ファイルのクローズに失敗した場合
     */
    public static final boolean isFoundAssetsFile(final Context context, final String key)
            throws FileFoundException {
        return isFoundFile(context, key, FILE_DEST_ASSETS);
    }

    /**
     * ファイルの存在チェック共通処理.
     * @param context コンテキスト
     * @param key キー
     * @param targetDest 参照先
     * @return 発見できたかどうか
     * @throws FileFoundException ファイルのクローズに失敗した場合
     */
    private static final boolean isFoundFile(final Context context, final String key, final int targetDest)
            throws FileFoundException {
        InputStream is = null;
        try {
            // 参照先に応じてファイルを開く
            if (targetDest == FILE_DEST_ASSETS) {
                is = context.getAssets().open(TrackingConst.FILE_MAP.get(key));
            } else {
                is = context.openFileInput(TrackingConst.FILE_MAP.get(key));
            }
            // Opening is the existence test: a missing file raises IOException
            // (FileNotFoundException for private files) and returns false, while a found stream is
            // closed in finally without being read.
            if (null != is) {
                return true;
            } else {
                return false;
            }
        } catch (IOException e) {
            return false;
        } finally {
            try {
                if (null != is) {
                    is.close();
                }
            } catch (IOException e) {
                // Only a failed close raises FileFoundException; runtime exceptions from opening
                // pass through uncaught.
                throw new FileFoundException();
            }
        }
    }

    /**
     * 値を指定のファイルに保存します.
     * @param context コンテキスト
     * @param key 保存するキー
     * @param value 保存する値
     * @throws FileWriteException データ書き込み時にエラーが発生した場合
     */
    private static void saveValue(final Context context, final String key, final String value)
            throws FileWriteException {
        FileOutputStream fos = null;
        OutputStreamWriter osw = null;
        BufferedWriter bw = null;
        try {
            // MODE_PRIVATE truncates an existing file, so each save replaces the previous value
            // instead of appending; writing "90" under KEY_CV_PERIOD leaves camp_cv_period.config
            // holding just "90".
            fos = context.openFileOutput(TrackingConst.FILE_MAP.get(key), Context.MODE_PRIVATE);
            osw = new OutputStreamWriter(fos);
            bw = new BufferedWriter(osw);
            // No line separator is written, matching getValue reading back one line; a null value
            // makes write throw, which is reported as FileWriteException.
            bw.write(value);
        } catch (Exception e) {
            throw new FileWriteException();
        } finally {
            try {
                // Closing the BufferedWriter flushes its buffer to the file, so the data only
                // reaches the file once close runs; a failed close raises FileWriteException.
                if (null != bw) {
                    bw.close();
                }
                if (null != osw) {
                    osw.close();
                }
                if (null != fos) {
                    fos.close();
                }
            } catch (IOException e) {
                throw new FileWriteException();
            }
        }
    }

    /**
     * ApplicationContext以下に指定のキーの値を保存します.
     * @param context コンテキスト
     * @param key 保存する際のキー値
     * @param value 保存する値
     * @throws FileWriteException データ書き込み時にエラーが発生した場合
     */
    public static final void setApplicationContextValue(final Context context, final String key, final String value)
            throws FileWriteException {
        // Thin public entry to saveValue; there is no matching writer for assets, which are
        // read-only at run time.
        saveValue(context, key, value);
    }

}
