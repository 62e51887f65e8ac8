/*
 * Backs a form for creating or editing one Site record. onCreateView finds every widget, fills the
 * protocol, proxy type, transfer security, sorted time zone and filtered charset spinners, then
 * seeds the form from a Site parcel, a stored site looked up by name, or built-in defaults,
 * keeping that Site as originalSite. updateVisibility shows or hides rows from the selected
 * protocol scheme and proxy type position, and the two spinner listeners call it again on each
 * real change. collectSite turns the widgets back into a Site, which hasChanges compares with
 * originalSite and saveSite validates before inserting or updating it in the store. The save menu
 * item runs that path and finishes the activity, showing a reconnect dialog first when the
 * duplicate flag from the intent is set.
 */
package com.melvenia.ftpclientlibrary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.TimeZone;

@SuppressLint("Registered")
public final class SiteEditorFragment extends AppFragment
{
	private ScrollView scrollView;
	public EditText nameEditText;
	private Spinner protocolSpinner;
	private EditText hostEditText;
	private EditText portEditText;
	private EditText userEditText;
	private EditText passwordEditText;
	private TableRow accountTableRow;
	private EditText accountEditText;
	private TableRow transferSecurityTableRow;
	private CheckBox alwaysPromptCheckBox;
	private TableRow privateKeyTableRow;
	private EditText privateKeyEditText;
	private TableRow domainTableRow;
	private EditText domainEditText;
	private EditText localDirectoryEditText;
	private EditText remoteDirectoryEditText;
	private CheckBox synchronizedBrowsingCheckBox;
	private CardView proxyCardView;
	private Spinner proxyTypeSpinner;
	private TableRow proxyHostTableRow;
	private EditText proxyHostEditText;
	private TableRow proxyPortTableRow;
	private EditText proxyPortEditText;
	private TableRow proxyUserTableRow;
	private EditText proxyUserEditText;
	private TableRow proxyPasswordTableRow;
	private EditText proxyPasswordEditText;
	private CheckBox authFirstCheckBox;
	private CheckBox passiveModeCheckBox;
	private Spinner transferSecuritySpinner;
	private CheckBox forceShowHiddenFilesCheckBox;
	private CheckBox forceListCheckBox;
	private CheckBox preserveModificationTimeCheckBox;
	private CheckBox compressTransfersCheckBox;
	private TableRow timeZoneTableRow;
	private Spinner timeZoneSpinner;
	private TableRow characterEncodingTableRow;
	private Spinner characterEncodingSpinner;
	private EditText notesEditText;
	private TextView noticeTextView;
	/**
	 * Each spinner's first selection callback only sets its flag, so the values just loaded into
	 * the port and proxy port fields are not replaced with defaults before the user picks
	 * anything.
	 */
	private boolean protocolInitialized;
	private boolean proxyTypeInitialized;
	/**
	 * Starts true when an existing site loads with a protocol whose isSecure() is false; after
	 * that, or after the first bind call in the protocol listener, no further bind call is made.
	 */
	private boolean insecureWarningShown;

	/**
	 * Empty for a new site; saveSite then inserts instead of updating, and a non-empty value is
	 * the key passed to updateSite.
	 */
	private String originalName;
	/**
	 * Baseline that hasChanges compares the current form against.
	 */
	private Site originalSite;

	/**
	 * Read from the extraConnected intent extra; when true, a successful save shows the reconnect
	 * dialog before the activity finishes.
	 */
	private boolean duplicateSite;
	
	/**
	 * Set only when originalName is empty; it makes the save item run saveSite even when
	 * hasChanges reports nothing new.
	 */
	private boolean isNewSite;

	/**
	 * Needs the protocol adapter to be set; on a fresh spinner the selection is position 0, the
	 * first entry from getProtocols().
	 */
	private FileEntry getSelectedProtocol()
	{
		return ((SiteEditorFragment.ProtocolItem)protocolSpinner.getSelectedItem()).protocol;
	}

	/**
	 * Reads every widget in its current state, including rows hidden by updateVisibility, so
	 * hidden fields keep whatever they held.
	 */
	private Site collectSite()
	{
		// An empty or non-numeric field, or a number too large for int such as "9999999999",
		// leaves the port at 0, which saveSite rejects because it is below 1.
		int port = 0;
		try
		{
			port = Integer.parseInt(portEditText.getText().toString());
		}
		catch (NumberFormatException e)
		{
		}
		int proxyPort = 0;
		try
		{
			proxyPort = Integer.parseInt(proxyPortEditText.getText().toString());
		}
		catch (NumberFormatException e)
		{
		}

		// Arguments are positional and must stay in the Site constructor's order; the security
		// mode is picked by spinner position, so the transferSecurity array must list entries in
		// SecurityMode declaration order (position 1 gives values()[1]), and the proxy type is
		// stored as the raw spinner position.
		return new Site(
				nameEditText.getText().toString(),
				((SiteEditorFragment.ProtocolItem)protocolSpinner.getSelectedItem()).protocol,
				hostEditText.getText().toString(),
				port,
				userEditText.getText().toString(),
				passwordEditText.getText().toString(),
				accountEditText.getText().toString(),
				alwaysPromptCheckBox.isChecked(),
				localDirectoryEditText.getText().toString(),
				remoteDirectoryEditText.getText().toString(),
				passiveModeCheckBox.isChecked(),
				Site.SecurityMode.values()[transferSecuritySpinner.getSelectedItemPosition()],
				forceShowHiddenFilesCheckBox.isChecked(),
				forceListCheckBox.isChecked(),
				(String)timeZoneSpinner.getSelectedItem(),
				(String)characterEncodingSpinner.getSelectedItem(),
				notesEditText.getText().toString(),
				compressTransfersCheckBox.isChecked(),
				privateKeyEditText.getText().toString(),
				domainEditText.getText().toString(),
				preserveModificationTimeCheckBox.isChecked(),
				synchronizedBrowsingCheckBox.isChecked(),
				authFirstCheckBox.isChecked(),
				proxyTypeSpinner.getSelectedItemPosition(),
				proxyHostEditText.getText().toString(),
				proxyPort,
				proxyUserEditText.getText().toString(),
				proxyPasswordEditText.getText().toString()
		);
	}

	/**
	 * Decides each row from exact scheme strings. For "sftp" the private key, compression and
	 * character encoding rows show, the FTP-only rows hide and the notice switches to the SFTP
	 * text; any scheme not matched below just hides every scheme-specific row.
	 */
	private void updateVisibility()
	{
		boolean enabled;

		FileEntry protocol = getSelectedProtocol();

		boolean isFtp = protocol.getScheme().equals("ftp");
		boolean isFtps = protocol.getScheme().equals("ftps");
		boolean isFtpse = protocol.getScheme().equals("ftpse");
		boolean isSftp = protocol.getScheme().equals("sftp");
		boolean isSecureHttp = isFtps || isFtpse;
		boolean isFtpBased = isFtp || isSecureHttp;
		boolean isSmb = protocol.getScheme().equals("smb");
		boolean isWebdav = protocol.getScheme().equals("webdav");
		boolean isWebdavs = protocol.getScheme().equals("webdavs");
		boolean isHttpBased = isWebdav || isWebdavs;

		// Proxy type position 0 hides all proxy detail rows, position 1 shows host, port and user
		// but not the password, and any higher position shows all four.
		enabled = proxyTypeSpinner.getSelectedItemPosition() > 0;
		boolean enabledNoAuth = proxyTypeSpinner.getSelectedItemPosition() == 1;

		accountTableRow.setVisibility(isFtpBased ? View.VISIBLE : View.GONE);
		domainTableRow.setVisibility(isSmb ? View.VISIBLE : View.GONE);
		// The whole proxy card hides for smb, webdav and webdavs; saveSite checks this visibility
		// to decide whether proxy fields are validated.
		proxyCardView.setVisibility(isSmb || isHttpBased ? View.GONE : View.VISIBLE);
		proxyHostTableRow.setVisibility(enabled ? View.VISIBLE : View.GONE);
		proxyPortTableRow.setVisibility(enabled ? View.VISIBLE : View.GONE);
		proxyUserTableRow.setVisibility(enabled ? View.VISIBLE : View.GONE);
		proxyPasswordTableRow.setVisibility(enabled && !enabledNoAuth ? View.VISIBLE : View.GONE);
		passiveModeCheckBox.setVisibility(isFtpBased ? View.VISIBLE : View.GONE);
		transferSecurityTableRow.setVisibility(isSecureHttp ? View.VISIBLE : View.GONE);
		forceShowHiddenFilesCheckBox.setVisibility(isFtpBased ? View.VISIBLE : View.GONE);
		forceListCheckBox.setVisibility(isFtpBased ? View.VISIBLE : View.GONE);
		compressTransfersCheckBox.setVisibility(isFtpBased || isSftp ? View.VISIBLE : View.GONE);
		authFirstCheckBox.setVisibility(isFtpBased ? View.VISIBLE : View.GONE);
		noticeTextView.setText(isSftp ? R.string.sftp_notice : R.string.guest_login_notice);
		privateKeyTableRow.setVisibility(isSftp ? View.VISIBLE : View.GONE);
		timeZoneTableRow.setVisibility(isFtpBased ? View.VISIBLE : View.GONE);
		characterEncodingTableRow.setVisibility(isFtpBased || isSftp ? View.VISIBLE : View.GONE);
	}

	/**
	 * Trims the list in place to names that match an entry here exactly, case included, so a
	 * runtime charset whose canonical name is spelled differently is dropped.
	 */
	private static void filterCharsets(ArrayList<String> charsets)
	{
		// Only the charsets listed here are kept
		ArrayList<String> supportedCharsets = new ArrayList<>();
		supportedCharsets.add("Big5");
		supportedCharsets.add("Big5-HKSCS");
		supportedCharsets.add("cp864");
		supportedCharsets.add("EUC-JP");
		supportedCharsets.add("EUC-KR");
		supportedCharsets.add("GB18030");
		supportedCharsets.add("GBK");
		supportedCharsets.add("ISO-2022-CN");
		supportedCharsets.add("ISO-2022-CN-EXT");
		supportedCharsets.add("ISO-2022-JP");
		supportedCharsets.add("ISO-2022-KR");
		supportedCharsets.add("ISO-8859-1");
		supportedCharsets.add("ISO-8859-2");
		supportedCharsets.add("ISO-8859-3");
		supportedCharsets.add("ISO-8859-4");
		supportedCharsets.add("ISO-8859-5");
		supportedCharsets.add("ISO-8859-6");
		supportedCharsets.add("ISO-8859-7");
		supportedCharsets.add("ISO-8859-8");
		supportedCharsets.add("ISO-8859-9");
		supportedCharsets.add("ISO-8859-10");
		supportedCharsets.add("ISO-8859-11");
		supportedCharsets.add("ISO-8859-13");
		supportedCharsets.add("ISO-8859-14");
		supportedCharsets.add("ISO-8859-15");
		supportedCharsets.add("ISO-8859-16");
		supportedCharsets.add("KOI8-R");
		supportedCharsets.add("KOI8-U");
		supportedCharsets.add("macintosh");
		supportedCharsets.add("Shift_JIS");
		supportedCharsets.add("TIS-620");
		supportedCharsets.add("UTF-8");
		supportedCharsets.add("windows-1250");
		supportedCharsets.add("windows-1251");
		supportedCharsets.add("windows-1252");
		supportedCharsets.add("windows-1253");
		supportedCharsets.add("windows-1254");
		supportedCharsets.add("windows-1255");
		supportedCharsets.add("windows-1256");
		supportedCharsets.add("windows-1257");
		supportedCharsets.add("windows-1258");

		// Removing through the iterator avoids the ConcurrentModificationException a for-each loop
		// would throw.
		Iterator<String> it = charsets.iterator();
		while (it.hasNext())
		{
			String charset = it.next();
			if (supportedCharsets.indexOf(charset) == -1)
				it.remove();
		}
	}

	/**
	 * Calls ScrollView's non-public scrollToChild by reflection. getDeclaredMethod searches only
	 * the runtime class itself, so if the layout's scroll view is a subclass the lookup fails and
	 * this returns false, as it does for any invocation failure.
	 */
	private boolean scrollToChild(View view)
	{
		boolean scrolled = true;

		try
		{
			Method method = scrollView.getClass().getDeclaredMethod("scrollToChild",
			                                                        new Class[] {View.class});
			method.setAccessible(true);
			method.invoke(scrollView, view);
		}
		catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e)
		{
			scrolled = false;
		}

		return scrolled;
	}

	/* Falls back to manual scrolling when ScrollView.scrollToChild
	   cannot be called */
	private void scrollToView(View view)
	{
		// The view must sit somewhere inside scrollView, because the loop below walks parents
		// until it reaches it and casts each one to View.
		if (!scrollToChild(view))
		{
			// Sums getTop of the view and every ancestor below scrollView, giving the view's y
			// inside the scrolled content.
			int y = view.getTop();
			ViewParent parent = view.getParent();
			while (parent != scrollView)
			{
				y += ((View) parent).getTop();
				parent = parent.getParent();
			}

			// Example with scroll at 500 and height 800: a view at y 300 is above, so scroll to
			// 300; a view at y 1400 and 50 tall ends at 1450, past 1300, so scroll to 1400 - 800 +
			// 50 = 650 to line its bottom up; otherwise it is visible and nothing moves.
			if (scrollView.getScrollY() > y)
				scrollView.scrollTo(0, y);
			else if (y + view.getHeight() > scrollView.getScrollY() + scrollView.getHeight())
				scrollView.scrollTo(0, y - scrollView.getHeight() + view.getHeight());
		}
	}

	/**
	 * A focusable field without focus gets requestFocus; a field that already has focus, or a
	 * non-focusable view such as the synchronized browsing check box, is scrolled to instead so
	 * the user still sees it.
	 */
	private void focusView(View view)
	{
		if (view.isFocusable() && !view.hasFocus())
			view.requestFocus();
		else
			scrollToView(view);
	}

	/**
	 * Wraps a FileEntry so the protocol spinner can hold it; ArrayAdapter labels each row with
	 * toString().
	 */
	private class ProtocolItem
	{
		final FileEntry protocol;

		ProtocolItem(FileEntry protocol)
		{
			this.protocol = protocol;
		}

		/**
		 * The spinner shows this value as the protocol's name.
		 */
		@Override
		public String toString()
		{
			return protocol.getSizeText();
		}
	}

	private class ProtocolAdapter extends ArrayAdapter<SiteEditorFragment.ProtocolItem>
	{
		ProtocolAdapter(Context context, int resource, SiteEditorFragment.ProtocolItem[] protocolItems)
		{
			super(context, resource, protocolItems);
		}

		/**
		 * Matches by scheme string and returns the first match.
		 */
		int indexOfProtocol(FileEntry protocol)
		{
			for (int i = 0; i < getCount(); i++)
				if (getItem(i).protocol.getScheme().equals(protocol.getScheme()))
					return i;
			// Reached when no listed protocol has the site's scheme, so loading a site whose
			// protocol is not in getProtocols() makes onCreateView throw.
			throw new RuntimeException();
		}
	}

	/**
	 * Rebuilds a Site from the widgets on every call and relies on Site.equals; a port field left
	 * non-numeric is compared as 0.
	 */
	public final boolean hasChanges()
	{
		return !collectSite().equals(originalSite);
	}
	
	public boolean isDuplicateSite()
	{
		return duplicateSite;
	}

	@Override
	@SuppressLint("SetTextI18n")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		View rootView = inflater.inflate(R.layout.site_editor_fragment, null);

		scrollView = (ScrollView)rootView.findViewById(R.id.scroll_view);

		nameEditText = (EditText)rootView.findViewById(R.id.name_edit_text);

		protocolSpinner = (Spinner)rootView.findViewById(R.id.protocol_spinner);

		hostEditText = (EditText)rootView.findViewById(R.id.host_edit_text);
		hostEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		// Strips every ordinary space as the host is typed or pasted.
		hostEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				String text = s.toString();
				// Only U+0020 is removed; tabs and other whitespace stay.
				String trimmedText = text.replaceAll(" ", "");
				if (!text.equals(trimmedText))
				{
					// Replacing the text fires afterTextChanged again, but the second pass finds
					// no spaces and returns without replacing, which ends the recursion.
					s.replace(0, s.length(), trimmedText);
				}
			}
		});

		portEditText = (EditText)rootView.findViewById(R.id.port_edit_text);

		userEditText = (EditText)rootView.findViewById(R.id.user_edit_text);
		userEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		passwordEditText = (EditText)rootView.findViewById(R.id.password_edit_text);

		accountTableRow = (TableRow)rootView.findViewById(R.id.account_table_row);

		accountEditText = (EditText)rootView.findViewById(R.id.account_edit_text);
		accountEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		transferSecurityTableRow = (TableRow)rootView.findViewById(R.id.transfer_security_table_row);

		privateKeyTableRow = (TableRow)rootView.findViewById(R.id.private_key_table_row);

		privateKeyEditText = (EditText)rootView.findViewById(R.id.private_key_edit_text);
		privateKeyEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		rootView.findViewById(R.id.private_key_button).setOnClickListener(
				new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// The file chooser opens in the parent folder of the key path already entered, and
				// a picked file overwrites the field.
				String parent = FileUtils.getParentPath(privateKeyEditText.getText().toString());
				FileChooser fileChooser = new FileChooser(FileChooser.Mode.FILE,
				                                          parent,
				                                          new FileChooser.PathCallback() {
					@Override
					public void pick(String path)
					{
						privateKeyEditText.setText(path);
					}
				});
				showDialog(fileChooser);
			}
		});

		domainEditText = (EditText)rootView.findViewById(R.id.domain_edit_text);
		domainEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		domainTableRow = (TableRow)rootView.findViewById(R.id.domain_table_row);

		alwaysPromptCheckBox =
				(CheckBox)rootView.findViewById(R.id.always_prompt_for_credentials_check_box);

		localDirectoryEditText = (EditText)rootView.findViewById(R.id.local_directory_edit_text);
		localDirectoryEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		rootView.findViewById(R.id.local_directory_button).setOnClickListener(
				new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// Unlike the key picker, the folder chooser starts at the entered path itself.
				String foldersPath = localDirectoryEditText.getText().toString();
				FileChooser folderChooser = new FileChooser(FileChooser.Mode.FOLDER,
				                                            foldersPath,
				                                            new FileChooser.PathCallback() {
					@Override
					public void pick(String path)
					{
						localDirectoryEditText.setText(path);
					}
				});
				showDialog(folderChooser);
			}
		});

		remoteDirectoryEditText = (EditText)rootView.findViewById(R.id.remote_directory_edit_text);
		remoteDirectoryEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		synchronizedBrowsingCheckBox =
				(CheckBox)rootView.findViewById(R.id.synchronized_browsing_check_box);

		proxyCardView = (CardView)rootView.findViewById(R.id.proxy_card_view);

		proxyTypeSpinner = (Spinner)rootView.findViewById(R.id.proxy_type_spinner);
		// The order of this array sets what positions mean in updateVisibility, the proxy listener
		// and the stored proxy type.
		ArrayList<String> proxyTypeItems = new ArrayList<>(
				Arrays.asList(getResources().getStringArray(R.array.proxyTypes)));
		ArrayAdapter<String> proxyTypeAdapter = new ArrayAdapter<>(
			getActivity(), 
			R.layout.support_simple_spinner_dropdown_item, 
			proxyTypeItems
		);
		proxyTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		proxyTypeSpinner.setAdapter(proxyTypeAdapter);

		proxyHostTableRow = (TableRow)rootView.findViewById(R.id.proxy_host_table_row);

		proxyHostEditText = (EditText)rootView.findViewById(R.id.proxy_host_edit_text);
		proxyHostEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		proxyPortTableRow = (TableRow)rootView.findViewById(R.id.proxy_port_table_row);

		proxyPortEditText = (EditText)rootView.findViewById(R.id.proxy_port_edit_text);

		proxyUserTableRow = (TableRow)rootView.findViewById(R.id.proxy_user_table_row);

		proxyUserEditText = (EditText)rootView.findViewById(R.id.proxy_user_edit_text);
		proxyUserEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		proxyPasswordTableRow = (TableRow)rootView.findViewById(R.id.proxy_password_table_row);

		proxyPasswordEditText = (EditText)rootView.findViewById(R.id.proxy_password_edit_text);

		authFirstCheckBox = (CheckBox)rootView.findViewById(R.id.auth_first_check_box);

		passiveModeCheckBox = (CheckBox)rootView.findViewById(R.id.passive_mode_check_box);

		transferSecuritySpinner = (Spinner)rootView.findViewById(R.id.transfer_security_spinner);
		ArrayAdapter<String> transferSecurityAdapter = new ArrayAdapter<>(
			getActivity(), 
			R.layout.support_simple_spinner_dropdown_item, 
			FileUtils.getStringArray2(R.array.transferSecurity)
		);
		transferSecurityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		transferSecuritySpinner.setAdapter(transferSecurityAdapter);

		forceShowHiddenFilesCheckBox =
				(CheckBox)rootView.findViewById(R.id.force_show_hidden_files_check_box);

		forceListCheckBox = (CheckBox)rootView.findViewById(R.id.force_list_check_box);

		preserveModificationTimeCheckBox =
				(CheckBox)rootView.findViewById(R.id.preserve_file_modification_time_check_box);

		compressTransfersCheckBox = (CheckBox)rootView.findViewById(R.id.compress_transfers_check_box);

		timeZoneTableRow = (TableRow)rootView.findViewById(R.id.time_zone_table_row);

		timeZoneSpinner = (Spinner)rootView.findViewById(R.id.time_zone_spinner);

		characterEncodingTableRow =
				(TableRow)rootView.findViewById(R.id.character_encoding_table_row);

		characterEncodingSpinner =
				(Spinner)rootView.findViewById(R.id.character_encoding_spinner);

		notesEditText = (EditText)rootView.findViewById(R.id.notes_edit_text);

		noticeTextView = (TextView)rootView.findViewById(R.id.notice_text_view);

		// The order of getProtocols() fixes spinner positions; its first entry is the default
		// protocol and default port for a new site.
		FileEntry[] protocols = ClientApplication.getInstance().getProtocols();
		SiteEditorFragment.ProtocolItem[] protocolItems = new SiteEditorFragment.ProtocolItem[protocols.length];
		for (int i = 0; i < protocols.length; i++)
		{
			protocolItems[i] = new SiteEditorFragment.ProtocolItem(protocols[i]);
		}
		ProtocolAdapter protocolAdapter =
				new ProtocolAdapter(getActivity(),
				                    R.layout.support_simple_spinner_dropdown_item,
				                    protocolItems);
		protocolAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		protocolSpinner.setAdapter(protocolAdapter);

		// Sorted with NaturalOrderComparator so numbered zone IDs fall in numeric order; the
		// indexOf lookups below rely on this same list.
		ArrayList<String> timeZoneItems = new ArrayList<>(Arrays.asList(TimeZone.getAvailableIDs()));
		Collections.sort(timeZoneItems, new NaturalOrderComparator());
		ArrayAdapter<String> timeZoneAdapter = new ArrayAdapter<>(
			getActivity(), 
			R.layout.support_simple_spinner_dropdown_item,
			timeZoneItems
		);
		timeZoneAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		timeZoneSpinner.setAdapter(timeZoneAdapter);

		// Built from the runtime's available charsets, so the choices depend on the device and
		// exclude names missing from filterCharsets.
		ArrayList<String> charsetItems =
				new ArrayList<>(Charset.availableCharsets().keySet());
		filterCharsets(charsetItems);
		Collections.sort(charsetItems, new NaturalOrderComparator());
		ArrayAdapter<String> characterEncodingAdapter = new ArrayAdapter<>(
				getActivity(),
				R.layout.support_simple_spinner_dropdown_item,
				charsetItems);
		characterEncodingAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		characterEncodingSpinner.setAdapter(characterEncodingAdapter);

		Bundle extras = getActivity().getIntent().getExtras();

		// False when the activity was started without extras.
		duplicateSite = extras != null && extras.getBoolean(IntentKeys.extraConnected, false);
		
		if (extras != null)
		{
			originalName = extras.getString(IntentKeys.extraName);
			originalSite = extras.getParcelable(IntentKeys.extraSite);
		}
		else
		{
			originalName = "";
		}

		// An empty name marks a new site even when a Site parcel was passed; such a parcel fills
		// the form but is still inserted, not updated.
		if (originalName.equals(""))
		{
			isNewSite = true;
			
			getActivity().setTitle(FileUtils.getResString(R.string.new_site));
		}

		// With neither a parcel nor a name, the baseline is a default Site using the first
		// protocol and its default port, UTC and ISO-8859-1.
		if (originalSite == null && originalName.equals(""))
		{
			// Create site with default values
			originalSite = new Site(
					"",
                    getSelectedProtocol(),
					"",
					getSelectedProtocol().getDefaultPort(),
					"",
					"",
					"",
					false,
					"",
					"",
					true,
					Site.SecurityMode.PREFER_SECURE,
					false,
					false,
					"UTC",
					"ISO-8859-1",
					"",
					false,
					"",
					"",
					false,
					false,
					false,
					0,
					"",
					0,
					"",
					""
			);

			// Only the time zone, encoding and port widgets are set to match the defaults; the
			// rest keep their layout values.
			timeZoneSpinner.setSelection(timeZoneItems.indexOf("UTC"));
			characterEncodingSpinner.setSelection(charsetItems.indexOf("ISO-8859-1"));
			// The port is written after the listener flags are still unset, so the first protocol
			// callback will not overwrite it.
			portEditText.setText(Integer.toString(originalSite.getPort()));
		}
		else
		{
			// Only a name without a parcel reads the site from the store, and only this path sets
			// the editing title.
			if (originalSite == null)
			{
				originalSite = ClientApplication.getInstance().getStore().getSite(originalName);
				getActivity().setTitle(FileUtils.getString2(R.string.editing_site_s,
				                                            new Object[] {originalSite.getName()}));
			}

			nameEditText.setText(originalName);
			nameEditText.setSelection(nameEditText.length());
			// Selects by scheme rather than object identity, so a stored protocol equal in scheme
			// to a listed one is found.
			protocolSpinner.setSelection(protocolAdapter.indexOfProtocol(originalSite.getProtocol()));
			hostEditText.setText(originalSite.getHost());
			hostEditText.setSelection(hostEditText.length());
			portEditText.setText(Integer.toString(originalSite.getPort()));
			portEditText.setSelection(portEditText.length());
			userEditText.setText(originalSite.getUser());
			userEditText.setSelection(userEditText.length());
			passwordEditText.setText(originalSite.getPassword());
			passwordEditText.setSelection(passwordEditText.length());
			accountEditText.setText(originalSite.getAccount());
			accountEditText.setSelection(accountEditText.length());
			domainEditText.setText(originalSite.getDomain());
			domainEditText.setSelection(domainEditText.length());
			privateKeyEditText.setText(originalSite.getPrivateKey());
			alwaysPromptCheckBox.setChecked(originalSite.isAlwaysPromptForCredentials());
			localDirectoryEditText.setText(originalSite.getLocalDirectory());
			localDirectoryEditText.setSelection(localDirectoryEditText.length());
			remoteDirectoryEditText.setText(originalSite.getRemoteDirectory());
			remoteDirectoryEditText.setSelection(remoteDirectoryEditText.length());
			passiveModeCheckBox.setChecked(originalSite.isPassiveMode());
			// Pairs with values()[position] in collectSite, so spinner order and enum order must
			// agree in both directions.
			transferSecuritySpinner.setSelection(originalSite.getTransferSecurity().ordinal());
			forceShowHiddenFilesCheckBox.setChecked(originalSite.isForceShowHiddenFiles());
			forceListCheckBox.setChecked(originalSite.isForceList());
			preserveModificationTimeCheckBox.setChecked(originalSite.isPreserveFileModificationTime());
			synchronizedBrowsingCheckBox.setChecked(originalSite.isSynchronizedBrowsing());
			proxyTypeSpinner.setSelection(originalSite.getProxyType());
			proxyHostEditText.setText(originalSite.getProxyHost());
			proxyHostEditText.setSelection(proxyHostEditText.length());
			// A proxy port outside 1..65535, such as the 0 stored when no proxy is used, shows as
			// an empty field instead of "0".
			proxyPortEditText.setText(
					originalSite.getProxyPort() < 1 || originalSite.getProxyPort() > 65535
							? ""
							: Integer.toString(originalSite.getProxyPort())
			);
			proxyPortEditText.setSelection(proxyPortEditText.length());
			proxyUserEditText.setText(originalSite.getProxyUser());
			proxyUserEditText.setSelection(proxyUserEditText.length());
			proxyPasswordEditText.setText(originalSite.getProxyPassword());
			proxyPasswordEditText.setSelection(proxyPasswordEditText.length());
			compressTransfersCheckBox.setChecked(originalSite.isCompressTransfers());
			// Falls back to the first entry when the stored zone or charset is not offered, so the
			// form differs from originalSite and hasChanges reports a change right after loading.
			timeZoneSpinner.setSelection(Math.max(0, timeZoneItems.indexOf(originalSite.getTimeZone())));
			characterEncodingSpinner
					.setSelection(Math.max(0, charsetItems.indexOf(originalSite.getCharacterEncoding())));
			notesEditText.setText(originalSite.getNotes());
			notesEditText.setSelection(notesEditText.length());

			// Only sites that start out with an insecure protocol have the flag set here, which
			// stops the bind call below from running for them.
			insecureWarningShown = !originalSite.getProtocol().isSecure();

			authFirstCheckBox.setChecked(originalSite.isAuthFirst());
		}

		// After the first callback, every protocol change reshows rows and overwrites the port
		// with the new protocol's default, discarding a custom port.
		protocolSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				if (protocolInitialized)
				{
					FileEntry protocol = getSelectedProtocol();
					updateVisibility();
					portEditText.setText(Integer.toString(protocol.getDefaultPort()));
					// The first change to an insecure protocol binds this fragment through
					// ClientApplication; later changes skip it because the flag stays set.
					if (!protocol.isSecure() && !insecureWarningShown)
					{
						insecureWarningShown = true;
						ClientApplication.getInstance().bindAppFragment(SiteEditorFragment.this);
					}
				}
				else
				{
					protocolInitialized = true;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		// After the first callback, a proxy type change fills a default proxy port and reshows the
		// proxy rows.
		proxyTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				if (proxyTypeInitialized)
				{
					// Fill in the default port for the selected proxy type
					if (position != 0)
					{
						// Position 3 gets port 80 and every other non-zero position gets 1080;
						// position 0 leaves the port text as it was.
						if (position == 3)
							proxyPortEditText.setText("80");
						else
							proxyPortEditText.setText("1080");
					}
					updateVisibility();
				}
				else
				{
					proxyTypeInitialized = true;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		// Applies the rules once for the values just loaded, since the listeners ignore their
		// first callback.
		updateVisibility();

		return rootView;
	}
	
	/**
	 * Shows the reconnect notice with a single close button; onDone runs from the dialog's choice
	 * callback whatever choice is reported.
	 */
	public void confirmReconnect(final Runnable onDone)
    {
        MessageDialog.ChoiceListener tasks = new MessageDialog.ChoiceListener() {
            @Override
            public void onChoose(int which)
            {
                onDone.run();
            }
        };

        MessageDialog messageDialog = new MessageDialog(
            null, getString(R.string.reconnect_notice), null, 
            getString(R.string.close), null, null, 
            tasks
        );
    
        showDialog(messageDialog);
    }

	/**
	 * Returns false for any other item so it falls through to default handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		if (id == R.id.site_editor_save_item)
		{
			// An existing site with no differences finishes without writing to the store, while a
			// new site always goes through saveSite and its checks.
			if (!isNewSite && !hasChanges())
			{
				getActivity().finish();
			}
			else
			{
				// This callback runs only after a successful store write; on a validation or store
				// failure the activity stays open.
				saveSite(new Runnable() {
					@Override
					public void run()
					{
						if (isDuplicateSite())
						{
							confirmReconnect(new Runnable() {
								@Override
								public void run()
								{
									getActivity().finish();
								}
							});
						}
						else
						{
							getActivity().finish();
						}
					}
				});
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Checks run in a fixed order and the first failure focuses its field, shows a message and
	 * stops, so only one problem is reported per attempt and onDone is not called.
	 */
	public final void saveSite(Runnable onDone)
	{
		final Site site = collectSite();
		// A name with leading or trailing whitespace, such as " home", differs from its trimmed
		// form and is rejected like an empty one.
		if (site.getName().equals("") || !site.getName().equals(site.getName().trim()))
		{
			focusView(nameEditText);
			showDialog(new MessageDialog(R.string.name_invalid));
		}
		else if (site.getHost().equals(""))
		{
			focusView(hostEditText);
			showDialog(new MessageDialog(R.string.host_invalid));
		}
		else if (site.getPort() < 1 || site.getPort() > 65535)
		{
			focusView(portEditText);
			showDialog(new MessageDialog(FileUtils.getString2(R.string.port_invalid_d_d,
			                                                  new Object[] {1, 65535})));
		}
		else if (!site.getLocalDirectory().equals("") && !FileUtils.isValidPath(site.getLocalDirectory()))
		{
			focusView(localDirectoryEditText);
			showDialog(new MessageDialog(R.string.invalid_local_directory));
		}
		else if (!site.getRemoteDirectory().equals("") && !FileUtils.isValidPath(site.getRemoteDirectory()))
		{
			focusView(remoteDirectoryEditText);
			showDialog(new MessageDialog(R.string.invalid_remote_directory));
		}
		else if (site.isSynchronizedBrowsing()
				&& (site.getRemoteDirectory().equals("") || site.getLocalDirectory().equals("")))
		{
			focusView(synchronizedBrowsingCheckBox);
			showDialog(new MessageDialog(R.string.cannot_enable_synchronized_browsing));
		}
		else
		{
			// Proxy host and port are checked only when the proxy card is shown and a proxy type
			// other than position 0 is chosen.
			if (proxyCardView.getVisibility() == View.VISIBLE &&
				site.getProxyType() != 0)
			{
				if (site.getProxyHost().equals(""))
				{
					focusView(proxyHostEditText);
					showDialog(new MessageDialog(R.string.host_invalid));
					return;
				}
				if (site.getProxyPort() < 1 || site.getProxyPort() > 65535)
				{
					focusView(proxyPortEditText);
					showDialog(new MessageDialog(FileUtils.getString2(R.string.port_invalid_d_d,
					                                                  new Object[] {1, 65535})));
					return;
				}
			}
			else
			{
				// Otherwise an out-of-range proxy port, such as a leftover 70000 after switching
				// to smb, is stored as 0 instead of blocking the save; other proxy fields are kept
				// as typed.
				if (site.getProxyPort() < 1 || site.getProxyPort() > 65535)
					site.setProxyPort(0);
			}

			boolean status;

			// A blank originalName inserts the site, otherwise the store row under the old name is
			// updated, which also covers renaming.
			if (originalName.equals(""))
			{
				status = ClientApplication.getInstance().getStore().insertSite(site);
			}
			else
			{
				status = ClientApplication.getInstance().getStore().updateSite(originalName, site);
			}

			// A false result from the store keeps the form open with an error and does not run
			// onDone.
			if (!status)
			{
				showDialog(new MessageDialog(R.string.error, R.string.cannot_save_site));
			}
			else
			{
				// The local broadcast goes out before onDone, so receivers are notified before the
				// activity can finish.
				LocalBroadcastManager.getInstance(getActivity())
						.sendBroadcast(new Intent(IntentKeys.actionSiteEditor));

				onDone.run();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Without this the fragment would not receive onOptionsItemSelected for the save item.
		setHasOptionsMenu(true);

	}
}
