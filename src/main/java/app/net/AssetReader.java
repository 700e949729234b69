/*
 * Reads a named asset from the app's AssetManager as text, joining its lines with newlines.
 */
package app.net;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public abstract class AssetReader
{
	public static String readAsset(Context context, String assetName) throws IOException
	{
		InputStream is = context.getResources().getAssets().open(assetName);
		if (is == null) return null;
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder json = new StringBuilder();
		while (reader.ready())
		{
			String line = reader.readLine();
			if (line == null) break;
			// Each line gets a newline. The final trim drops the last one along with any leading
			// or trailing whitespace, so an asset " a " comes back as "a".
			json.append(line).append("\n");
		}
		reader.close();
		return json.toString().trim();
	}
}
