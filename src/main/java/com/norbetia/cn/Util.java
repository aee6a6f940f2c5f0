/*
 * Renders caller names and message text into 64-pixel-wide black-on-white bitmaps and packs
 * bitmaps into one-bit byte rows, beside helpers for contact and app-name lookup, hex decoding and
 * GBK-byte truncation. getSmsBmp and getCallerBmp feed drawText, whose bitmap can then go through
 * getPixels. The shared font field, when set, is applied by both text renderers.
 */
package com.norbetia.cn;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

public class Util {
	public static Typeface font = null;

	/**
	 * Callers whose names fall entirely in isCn's ASCII set are drawn as two blank spaces, so only
	 * non-ASCII names appear above the message.
	 */
	public static Bitmap getSmsBmp(String caller, String message) {
		if (!isCn(caller)) {
			caller = "  ";
		}

		return drawText(caller + "\n" + message, 12.0f);
	}

	public static Bitmap getCallerBmp(String caller) {
		if (!isCn(caller)) {
			caller = "  ";
		}

		return drawText(caller, 16.0f);
	}

	/**
	 * Packs bit 7 of each pixel (the top bit of blue, set for white) LSB-first into bytes, eight
	 * pixels per byte, and stores six consecutive pixel rows in one 48-byte row, which fits a
	 * 64-pixel width: 8 bytes times 6. Example: an 18-pixel-high bitmap gives ceil(18/6) = 3 byte
	 * rows.
	 */
	public static byte[][] getPixels(Bitmap bmp) {

		int width = bmp.getWidth(), height = bmp.getHeight();
		int[] pixels = new int[width * height];

		bmp.getPixels(pixels, 0, width, 0, 0, width, height);

		int i = 0;
		int byteRows = (int) Math.ceil(height / 6.0f);

		System.out.println("width: " + width + ", height: " + height + ", len: "
				+ byteRows);

		// each byte row holds 6 pixel rows packed one after another
		byte[][] result = new byte[byteRows][48];

		int column = 0;
		for (int indexY = 0; indexY < height; indexY ++) {
			
			String line = "";
			byte packedByte = 0;
			for (int indexX = 0; indexX < width; indexX++) {

				int pixel = bmp.getPixel(indexX, indexY);
				int data = (pixel & 0x00000080) >> 7;
				line += data != 0 ? " " : "@";

				packedByte |= data << indexX % 8;
				if ((indexX + 1) % 8 == 0) {
					result[i][column++] = packedByte;
					
					packedByte = 0;
				}
			}
			// After every sixth pixel row, moves to the next byte row and prefills it with -1 so
			// bytes that no pixel reaches stay all ones.
			if((indexY + 1) % 6 == 0)
			{
				column = 0;
				
				i++;
				if (i < byteRows)
				{
					Arrays.fill(result[i], (byte) -1);
				}
			}
		}
		return result;
	}

	/**
	 * Runs the same wrapping pass twice: the first only counts rows to size the bitmap, the second
	 * draws each character where that pass placed it; the two must stay identical or text falls
	 * outside the bitmap.
	 */
	public static Bitmap drawText(String text, float textsize) {
		int x = 0, width = 64, height;

		char[] textCharArray = text.toCharArray();
		TextPaint textPaint = new TextPaint();

		textPaint.setColor(Color.BLACK);

		if( font != null)
		{
			 textPaint.setTypeface(font);
		}

		textPaint.setTextSize(textsize);
		textPaint.setAntiAlias(false);
		 
		int row = 0, column = 0, linespec = 2, textSpace = 0;
		float counted = 0;
		for (int i = 0; i < textCharArray.length; i++) {
			float len = textPaint.measureText(textCharArray, i, 1);
			if (textCharArray[i] == '\n') {
				row++;
				column = x;
				counted = 0;
			} else {
				// Wraps when the character would not fit in what remains of the 64-pixel width.
				if (width - (column + counted) < len) {
					row++;
					column = x;
					counted = 0;
				}
				if (textCharArray[i] > 127) {
					counted += textSpace + len;
				} else {
					counted += len;
				}
			}
		}
		// Each row takes the truncated text size plus 2 spacing pixels, plus 4 extra overall; one
		// row at size 12 gives 1*14+4 = 18.
		height = (row + 1) * ((int) (textsize) + linespec) + 4;
		row = 0;
		column = 0;
		counted = 0;
		Bitmap bmp = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		canvas.translate(0, 0);
		canvas.drawColor(Color.WHITE);
		for (int i = 0; i < textCharArray.length; i++) {
			float len = textPaint.measureText(textCharArray, i, 1);
			if (textCharArray[i] == '\n') {
				row++;
				column = x;
				counted = 0;
			} else {
				if (width - (column + counted) < len) {
					row++;
					column = x;
					counted = 0;
				}
				canvas.drawText(textCharArray, i, 1, column + counted, (row + 1)
						* (linespec + textsize) - linespec, textPaint);
				if (textCharArray[i] > 127) {
					counted += textSpace + len;
				} else {
					counted += len;
				}
			}
		}
		return bmp;
	}

	/**
	 * Lets StaticLayout wrap at 64 pixels with 1.25 line spacing and sizes the bitmap to the
	 * resulting layout.
	 */
	public static Bitmap chineseAsBmp(String text, float textsize) {
		int shift = 0, width = 64;

		TextPaint mTextPaint = new TextPaint();
		mTextPaint.setColor(Color.BLACK);
		if( font != null)
		{
			mTextPaint.setTypeface(font);
		}

		mTextPaint.setTextSize(textsize);
		StaticLayout mTextLayout = new StaticLayout(text, mTextPaint,
                width - shift, Layout.Alignment.ALIGN_NORMAL, 1.25f, 0.0f, true);

		Bitmap bitmap = Bitmap.createBitmap(mTextLayout.getWidth(),
                mTextLayout.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.translate(0, 0);
		canvas.drawColor(Color.WHITE);
		mTextLayout.draw(canvas);

		return bitmap;
	}

	// Treats the string as Chinese if it has any character outside a simple ASCII set.
	public static boolean isCn(String str) {
		// An empty string matches, so isCn("") is false.
		String regex = "^[0-9a-zA-Z\\-_\\.()\\*@\\+ \\[\\]]*$";
		return !str.matches(regex);
	}

	/**
	 * Reads two hex digits per byte, high nibble first: "0A1f" gives {0x0A, 0x1F}; an odd length
	 * throws when reading the last pair's second digit.
	 */
	public static byte[] hexStringToByteArray(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character
					.digit(s.charAt(i + 1), 16));
		}
		return data;
	}

	public static String getContactName(final Context context, final String phoneNumber) {
		  ContentResolver cr = context.getContentResolver();
		  Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, 
				  Uri.encode(phoneNumber));
		  Cursor cursor = null;
		  String nm = null;

		// No matching contact or any query failure ends in the empty catch, so the method returns
		// null.
		try {
			cursor = cr.query(uri, 
	        new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
		  
			cursor.moveToFirst();
			nm = cursor.getString(0);
		} catch (Exception e) {
		} finally
		{
			if (cursor != null)
				cursor.close();
		}
		
		  return nm;
	}
	
	public static String getAppName(Context ctx, String pkgName)
	{
		String	appName = "Unknown App";
		
		PackageManager pm = ctx.getPackageManager();
		List<PackageInfo> pkgAppsList = pm.getInstalledPackages(0); 
	        
		// Compares package names case-insensitively and falls back to "Unknown App" when none
		// matches.
		for (PackageInfo pkg : pkgAppsList) 
		{
			if (pkg.packageName.equalsIgnoreCase(pkgName))
			{
				appName = pkg.applicationInfo.loadLabel(pm).toString();
				break;
			}
		}
		
		return appName;
	}
	
	// Keeps the leading characters of str that fit in the given number of GBK bytes.
	public static String subStringM(String str, int lengths)
			throws UnsupportedEncodingException {
		int num = 0;
		StringBuffer mstring = new StringBuffer();
		char[] ch = str.toCharArray();
		for (int i = 0; i < ch.length; i++) {
			// Example with a limit of 5: "ab中文" counts 1, 2, 4, then 6, which exceeds 5, so "ab中"
			// is returned.
			num += String.valueOf(ch[i]).getBytes("GBK").length;

			if (num > lengths) {
				break;
			}
			mstring.append(ch[i]);
		}
		return mstring.toString();
	}
}
