/*
 * Builds the about text in onCreate from a formatted version name, the build time and resource
 * strings, then shows it as HTML with tappable links in onCreateView. The version name must match
 * versionPattern, or onCreate throws before any view exists.
 */
package com.melvenia.ftpclientlibrary;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AboutFragment extends AppFragment {

	/**
	 * Group 1 is major.minor with no leading zeros in either part and a minor of at most two
	 * digits; optional group 2 is a, b or r and group 3 a number from 1 to 99.
	 */
	private final String versionPatternString =
			"((?:0|[1-9][0-9]*)\\.(?:0|[1-9][0-9]?))(?:([abr])([1-9][0-9]?))?";
	private final Pattern versionPattern = Pattern.compile(
			"^" + versionPatternString + "$");
	private String aboutText;

	public final String getVersionName() {
		String versionName = ClientApplication.getInstance().getVersionName();
		Matcher versionMatcher = versionPattern.matcher(versionName);
		// With both anchors, find() succeeds only when the whole name matches; a name such as 2.05
		// fails and throws.
		if (!versionMatcher.find()) throw new RuntimeException();

		// Format the version name
		if (versionMatcher.group(2) != null) {
			// Alpha, beta or revision version
			int formatted;
			if (versionMatcher.group(2).equals("r")) {
				formatted = R.string.revision_s;
			} else if (versionMatcher.group(2).equals("b")) {
				formatted = R.string.beta_s;
			} else {
				formatted = R.string.alpha_s;
			}
			// For example, 2.5b3 keeps 2.5 and appends beta_s filled with 3, while a plain 2.5
			// skips this block unchanged.
			versionName = versionMatcher.group(1) + FileUtils.getString2(formatted,
					versionMatcher.group(3));
		}

		// Append a suffix to indicate the debug build
		if (ClientApplication.getInstance().isPremium()) {
			versionName += FileUtils.getResString(R.string.debug_suffix);
		}

		return versionName;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.about_fragment, container, false);

		// Set the text
		TextView aboutTextView = (TextView) v.findViewById(R.id.about_text_view);
		// aboutText is only assigned in onCreate().
		aboutTextView.setText(Html.fromHtml(aboutText));
		// LinkMovementMethod makes the anchors produced by Html.fromHtml respond to taps.
		aboutTextView.setMovementMethod(LinkMovementMethod.getInstance());

		return v;
	}

	@Override
	public void onCreate(Bundle brundle) {
		super.onCreate(brundle);

		// Set the text
		String versionName = getVersionName();
		aboutText = FileUtils.getString2(R.string.about_message_s7,
				versionName,
				FileUtils.formatDateTime(ClientApplication.getInstance().getBuildTime()),
				FileUtils.getResString(R.string.support_uri),
				FileUtils.getResString(R.string.changelog_uri),
				FileUtils.getResString(R.string.osl_uri),
				FileUtils.getResString(R.string.privacy_uri),
				FileUtils.getResString(R.string.copyright));
	}
}
