/*
 * Static helpers that format millisecond counts as clock text, read a whole file into a byte
 * array, cut file paths into name, extension and tail, guess a MIME type from a path, and make a
 * file the device's default ringtone. The ringtone method uses the application instance from
 * MyApp.Companion.getInstance() as its context. On API 23 and above, if the app cannot yet write
 * system settings, it opens the screen that grants that permission instead.
 */
package com.belnelia.ringtonemaker.utils;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.belnelia.ringtonemaker.Application.MyApp;

import kotlin.jvm.internal.Intrinsics;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;

public final class MediaUtilsKt {
    /**
     * Returns "h:" only for a nonzero hour count, so 1 gives "1:" and 0 gives an empty string,
     * letting short durations print as mm:ss.
     */
    public static final String formatHoursPrefix(int hours)
    {
        if (hours != 0)
        {
            return (((hours)) + ":");
        }
        else return "";
    }

    // Left-pads value with zeros up to requiredWidth digits.
    private static final String zeroPad(int value, int requiredWidth)
    {
        String prefix = "";
        if (String.valueOf(value).length() >= requiredWidth)
            return String.valueOf(value);
        else
        {
            int i = 1;
            int end = requiredWidth-String.valueOf(value).length();

            if (i <= end)
            {
                // Adds one zero per missing digit: value 7 at width 2 gives end = 1, the loop runs
                // once, and the result is "07".
                do
                {
                    prefix += "0";
                }
                while (i++ != end);
            }

            return prefix + String.valueOf(value);
        }
    }

    // Formats a millisecond count as [h:]mm:ss.
    public static final String formatDuration(String millis) {
      Intrinsics.checkParameterIsNotNull(millis, "$receiver");
      // Parses the string three times, so non-numeric input throws NumberFormatException. Example:
      // "3725000" is 3725 seconds, giving hours 1, minutes 62 % 60 = 2 and seconds 5, formatted as
      // "1:02:05".
      return formatHoursPrefix(Integer.parseInt(millis)/1000/60/60)+zeroPad(Integer.parseInt(millis)/1000/60%60, 2)+":"+zeroPad(Integer.parseInt(millis)/1000%60, 2);
    }

    public static final byte[] readBytes(File file) {
     Intrinsics.checkParameterIsNotNull(file, "file");
     // The buffer is sized from the file length cast to int. A missing, empty or unreadable file
     // yields an empty array.
     byte [] bytes = new byte[(int) file.length()];

      try (BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file))) {
          buf.read(bytes, 0, bytes.length);
      } catch (Throwable e) {
          e.printStackTrace();
          bytes = new byte[0];
      }

        return bytes;
    }

    public static final String extractFileName(String receiver) {
        Intrinsics.checkParameterIsNotNull(receiver, "$receiver");
        // Takes the text between the last '/' and the last '.': "/sdcard/Music/song.mp3" gives
        // "song". A path with no dot, or with its last dot before its last slash, makes substring
        // throw.
        return receiver.substring(receiver.lastIndexOf('/') + 1, receiver.lastIndexOf('.'));
    }

    public static final String getExtensionWithDot(String receiver) {
        Intrinsics.checkParameterIsNotNull(receiver, "$receiver");
        // Keeps the dot, so "song.mp3" gives ".mp3". With no dot, lastIndexOf returns -1 and
        // substring throws.
        String substring = receiver.substring(receiver.lastIndexOf('.'));
        Intrinsics.checkExpressionValueIsNotNull(substring, "(this as java.lang.String).substring(startIndex)");
        return substring;
    }

    public static final String getPathFromSlash(String receiver) {
        Intrinsics.checkParameterIsNotNull(receiver, "$receiver");
        // Keeps the leading slash, so "/sdcard/a.mp3" gives "/a.mp3". A path with no slash throws.
        String substring = receiver.substring(receiver.lastIndexOf('/'));
        Intrinsics.checkExpressionValueIsNotNull(substring, "(this as java.lang.String).substring(startIndex)");
        return substring;
    }

    public static final String getMimeType(String path) {
        Intrinsics.checkParameterIsNotNull(path, "$receiver");

        // Matches substrings anywhere in the path, and the first branch that matches wins. So
        // ".docx" is caught by ".doc", and "a.mp3.txt" returns audio/mpeg because the audio check
        // runs before the text check.
        if (path.contains(".doc") || path.contains(".docx")) {
            return "application/msword";}
            else if (path.contains(".pdf")) {
                return "application/pdf";
            }
        else if (path.contains(".ppt") || path.contains(".pptx")) {
            return "application/vnd.ms-powerpoint";
        }
        else if (path.contains(".xls") || path.contains(".xlsx")) {
            return "application/vnd.ms-excel";
        }
        else if (path.contains(".zip") || path.contains(".rar")) {
            return path.contains(".zip") ? "application/zip" : "application/x-rar-compressed";
        }
        else if (path.contains(".rtf")) {
            return "application/rtf";
        }
        else if (path.contains(".wav") || path.contains(".mp3")) {
            return path.contains(".mp3") ? "audio/mpeg" : "audio/x-wav";
        }
        else if (path.contains(".gif")) {
            return "image/gif";
        }
        else if (path.contains(".jpg") || path.contains(".jpeg") || path.contains(".png")) {
            return "image/jpeg";
        }
        else if (path.contains(".txt")) {
            return "text/plain";
        }
        else if (path.contains(".3gp") || path.contains(".mpg") || path.contains(".mpeg") || path.contains(".mpe") || path.contains(".mp4") || path.contains(".avi")) {
            return "video/*";
        }
        else return "*/*";
    }


    public static final boolean setAsRingtone(String path){
    Intrinsics.checkParameterIsNotNull(path, "path");
        try
        {
            // Below API 23 there is no runtime check for writing settings. From API 23 on,
            // Settings.System.canWrite must be true before the ringtone can be set.
            if ((Build.VERSION.SDK_INT < 23) || Settings.System.canWrite(MyApp.Companion.getInstance()))
            {
                RingtoneManager.setActualDefaultRingtoneUri(MyApp.Companion.getInstance(), RingtoneManager.TYPE_RINGTONE, Uri.parse("file://"+path));
                return true;
            }
            else
            {
                // No write-settings permission yet: open the system screen where the user can grant it.
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + MyApp.Companion.getInstance().getPackageName()));
                // Started from the application, not an activity, so it needs a task of its own.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                android.support.v4.content.ContextCompat.startActivity(MyApp.Companion.getInstance(), intent, null);
                // Returns false after opening the settings screen, so the caller has to call this
                // method again once permission is granted.
                return false;
            }
        } catch (Exception e)
        {
            // Any exception, such as a SecurityException from the settings write, is logged and
            // reported as false.
            e.printStackTrace();
            return false;
        }
    }
}
