/*
 * Shows a swipeable preview of local files under basePath, one page per entry, with a check box
 * that reads and writes each entry's selection through PreviewCallback. The adapter picks each
 * page's layout from the content type reported by the transfer manager. It tags the view with its
 * PageType and keeps live page views in a map by position. Each time a page becomes current,
 * updateCurrentPage stops other playback and starts that page's video, or the shared MediaPlayer
 * for audio. onDestroyDialog recycles image bitmaps and releases the player.
 */
package com.melvenia.ftpclientlibrary;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.sprylab.android.widget.TextureVideoView;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

class PreviewDialog extends BaseDialogFragment
{
	interface PreviewCallback
	{
		void setChecked(FtpEntry file, boolean checked);
		
		boolean isChecked(FtpEntry file);
	}
	
	/**
	 * One player is shared by all audio pages; onDestroyDialog releases it and sets it to null,
	 * and onCreateDialog makes a new one when needed.
	 */
	private MediaPlayer mediaPlayer = new MediaPlayer();
	
	private final String basePath;
	private final FtpEntry[] files;
	private final PreviewCallback callback;
	
	private TextView textView;
	private ViewPager viewPager;
	private CheckBox checkBox;
	
	/**
	 * Index into files of the page on screen, kept in step with the pager by onPageSelected.
	 */
	private int currentPosition;
	
	PreviewDialog(String basePath, int currentPosition, FtpEntry[] files, PreviewCallback callback)
	{
		this.basePath = basePath;
		this.currentPosition = currentPosition;
		this.files = files;
		this.callback = callback;
	}
	
	private enum PageType
	{
		NONE,
		IMAGE,
		VIDEO,
		AUDIO,
		TEXT
	}
	
	/**
	 * Does nothing for positions without a live view; only image pages own a bitmap that needs
	 * recycling.
	 */
	private void releasePage(int position)
	{
		PreviewAdapter adapter = (PreviewAdapter) viewPager.getAdapter();
		View pageView = adapter.getPageView(position);
		if (pageView == null) return;
		
		if (pageView.getTag().equals(PageType.IMAGE))
		{
			ImageView imageView = pageView.findViewById(R.id.image_view);
			BitmapDrawable bitmapDrawable = (BitmapDrawable) imageView.getDrawable();
			bitmapDrawable.getBitmap().recycle();
		}
	}
	
	private void releaseAllPages()
	{
		for (int i = 0; i < files.length; i++)
		{
			releasePage(i);
		}
	}
	
	private void updateCurrentPage()
	{
		// Relies on the view at currentPosition already existing; the callers are instantiateItem
		// for that position and onPageSelected.
		final FtpEntry file = files[currentPosition];
		
		// Shows a 1-based index, so the third of five files reads as 3 and 5.
		textView.setText(FileUtils.getString2(R.string.preview_s_d_d, file.getName(), viewPager.getCurrentItem() + 1, files.length));
		
		checkBox.setChecked(callback.isChecked(file));
		
		pauseVideos();
		
		// Stopping the shared player before switching ends the previous page's audio even when the
		// new page is not audio.
		if (mediaPlayer.isPlaying())
		{
			mediaPlayer.stop();
		}
		
		PreviewAdapter adapter = (PreviewAdapter) viewPager.getAdapter();
		View view = adapter.getPageView(currentPosition);
		
		if (view.getTag().equals(PageType.VIDEO))
		{
			final TextureVideoView videoView = view.findViewById(R.id.video_view);
			// A video page hidden by its error listener is not restarted.
			if (videoView.getVisibility() == View.VISIBLE)
			{
				videoView.resume();
				videoView.start();
			}
		}
		else if (view.getTag().equals(PageType.AUDIO))
		{
			final ImageView imageView = view.findViewById(R.id.image_view);
			final TextView textView = view.findViewById(R.id.text_view);
			// The image view is hidden after a load or playback error, so a failed audio page is
			// not retried.
			if (imageView.getVisibility() == View.VISIBLE)
			{
				// reset returns the player to its idle state, so a new data source can be set
				// after a previous track.
				mediaPlayer.reset();
				try
				{
					mediaPlayer.setDataSource(FileUtils.joinPath(basePath, file.getName()));
					mediaPlayer.prepare();
				}
				catch (IOException e)
				{
					imageView.setVisibility(View.GONE);
					textView.setVisibility(View.VISIBLE);
					return;
				}
				// Looping keeps audio playing until the page changes or the dialog closes.
				mediaPlayer.setLooping(true);
				mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
				{
					@Override
					public boolean onError(MediaPlayer mediaPlayer, int i, int i1)
					{
						imageView.setVisibility(View.GONE);
						textView.setVisibility(View.VISIBLE);
						return true;
					}
				});
				mediaPlayer.start();
			}
		}
	}
	
	private void pauseVideos()
	{
		for (int i = 0; i < files.length; i++)
		{
			PreviewAdapter adapter = (PreviewAdapter) viewPager.getAdapter();
			View view = adapter.getPageView(i);
			if (view != null && view.getTag().equals(PageType.VIDEO))
			{
				TextureVideoView videoView = view.findViewById(R.id.video_view);
				if (videoView != null && videoView.isPlaying())
				{
					// stopPlayback drops the loaded media, so the path is set again to make the
					// page playable when it next becomes current.
					videoView.stopPlayback();
					videoView.setVideoPath(FileUtils.joinPath(basePath, files[i].getName()));
					//show preview pic
					videoView.seekTo(1);
				}
			}
		}
	}
	
	@Override
	public Dialog onCreateDialog(final BaseActivity activity, Bundle savedInstanceState)
	{
		// onDestroyDialog sets this to null, so a dialog built again gets a fresh player.
		if (mediaPlayer == null)
		{
			mediaPlayer = new MediaPlayer();
		}
		View dialogView = activity.getLayoutInflater().inflate(R.layout.preview, null);
		
		textView = dialogView.findViewById(R.id.text_view);
		
		viewPager = dialogView.findViewById(R.id.view_pager);
		viewPager.setAdapter(new PreviewAdapter());
		// Set before the page listener is added, so the initial position is handled by
		// instantiateItem rather than onPageSelected.
		viewPager.setCurrentItem(currentPosition);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				currentPosition = position;
				updateCurrentPage();
			}
			
			@Override
			public void onPageScrolled(int i, float v, int i1)
			{
			}
			
			@Override
			public void onPageScrollStateChanged(int i)
			{
			}
		});
		
		checkBox = dialogView.findViewById(R.id.check_box);
		// The setChecked call in updateCurrentPage also fires this listener, which writes the
		// stored value back unchanged.
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				callback.setChecked(files[currentPosition], isChecked);
			}
		});
		
		// Keeps one page alive on each side of the current one, so at most three pages hold
		// bitmaps or media at once.
		viewPager.setOffscreenPageLimit(1);
		
		AlertDialog dialog = new AlertDialog(activity)
		{
		};
		dialog.setTitle(R.string.preview);
		dialog.setView(dialogView);
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, FileUtils.getResString(R.string.close), IntentKeys.noopClickListener);
		return dialog;
	}
	
	/**
	 * Frees every live bitmap and releases the audio player; pages that were never created are
	 * skipped by releasePage.
	 */
	@Override
	public void onDestroyDialog()
	{
		releaseAllPages();
		mediaPlayer.stop();
		mediaPlayer.release();
		mediaPlayer = null;
	}
	
	private class PreviewAdapter extends android.support.v4.view.PagerAdapter
	{
		/**
		 * Live page views by position, filled in instantiateItem and emptied in destroyItem;
		 * releasePage, pauseVideos and updateCurrentPage look views up here.
		 */
		@SuppressLint("UseSparseArrays")
		HashMap<Integer, View> views = new HashMap<>();
		
		@SuppressLint("InflateParams")
		private View createPageView(final int position)
		{
			final FtpEntry file = files[position];
			
			// Scales the image to the screen width and keeps its aspect ratio. With a
			// 1080-pixel-wide screen and a 2160 x 1440 bitmap, factor is 0.5 and the result is
			// 1080 x 720. The original is recycled only when createScaledBitmap returned a new
			// bitmap. A file that fails to decode falls through to the NONE page.
			if (file.isFile() && ClientApplication.getInstance().getTransferManager().getContentType(file.getName()).startsWith("image/"))
			{
				Bitmap bitmap = BitmapFactory.decodeFile(FileUtils.joinPath(basePath, file.getName()));
				if (bitmap != null)
				{
					DisplayMetrics displayMetrics = ClientApplication.getInstance().getResources().getDisplayMetrics();
					int width = displayMetrics.widthPixels;
					int height = bitmap.getWidth();
					int bitmapHeight = bitmap.getHeight();
					double factor = (double) width / (double) height;
					Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) Math.round(height * factor), (int) Math.round(bitmapHeight * factor), false);
					if (bitmap != scaledBitmap)
					{
						bitmap.recycle();
						bitmap = scaledBitmap;
					}
					
					View view = PreviewDialog.this.getBaseActivity().getLayoutInflater().inflate(R.layout.preview_image, null);
					ImageView imageView = view.findViewById(R.id.image_view);
					imageView.setImageBitmap(bitmap);
					view.setTag(PageType.IMAGE);
					return view;
				}
			}
			
			if (file.isFile() && ClientApplication.getInstance().getTransferManager().getContentType(file.getName()).startsWith("video/"))
			{
				View view = PreviewDialog.this.getBaseActivity().getLayoutInflater().inflate(R.layout.preview_video, null);
				final TextureVideoView videoView = view.findViewById(R.id.video_view);
				final TextView textView = view.findViewById(R.id.text_view);
				videoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
				{
					@Override
					public boolean onError(MediaPlayer mediaPlayer, int i, int i1)
					{
						videoView.stopPlayback();
						videoView.setVisibility(View.GONE);
						textView.setVisibility(View.VISIBLE);
						return true;
					}
				});
				// Restarting on completion makes the video loop.
				videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
				{
					@Override
					public void onCompletion(MediaPlayer mediaPlayer)
					{
						videoView.start();
					}
				});
				videoView.setVideoPath(FileUtils.joinPath(basePath, file.getName()));
				//show preview pic
				videoView.seekTo(1);
				view.setTag(PageType.VIDEO);
				return view;
			}
			
			if (file.isFile() && ClientApplication.getInstance().getTransferManager().getContentType(file.getName()).startsWith("audio/"))
			{
				View view = PreviewDialog.this.getBaseActivity().getLayoutInflater().inflate(R.layout.preview_audio, null);
				view.setTag(PageType.AUDIO);
				return view;
			}
			
			if (file.isFile() && ClientApplication.getInstance().getTransferManager().getContentType(file.getName()).startsWith("text/"))
			{
				View view = PreviewDialog.this.getBaseActivity().getLayoutInflater().inflate(R.layout.preview_text, null);
				try
				{
					FileInputStream fileInputStream = new FileInputStream(FileUtils.joinPath(basePath, file.getName()));
					try
					{
						// Reads at most 10000 bytes in a single read and decodes them with the
						// platform default charset. The truncation note is added when available()
						// reports more than 10000 bytes. An empty file reads -1 and, like an
						// IOException, ends on the NONE page.
						int maxLength = 10000;
						boolean truncated = fileInputStream.available() > maxLength;
						byte[] bytes = new byte[maxLength];
						int length = fileInputStream.read(bytes);
						if (length != -1)
						{
							String string = new String(bytes, 0, length);
							String textString = !truncated ? string : string + FileUtils.getResString(R.string.truncated);
							TextView textView = view.findViewById(R.id.text_view);
							textView.setText(textString);
							view.setTag(PageType.TEXT);
							return view;
						}
					}
					finally
					{
						fileInputStream.close();
					}
				}
				catch (IOException ignored)
				{
				}
			}
			
			View view = PreviewDialog.this.getBaseActivity().getLayoutInflater().inflate(R.layout.preview_none, null);
			view.setTag(PageType.NONE);
			return view;
		}
		
		public View getPageView(int position)
		{
			return views.get(position);
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			View view = createPageView(position);
			container.addView(view);
			views.put(position, view);
			
			// The current page is set up here when it is first created, since no page-selected
			// event comes for it.
			if (currentPosition == position)
			{
				updateCurrentPage();
			}
			
			return view;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			container.removeView((View) object);
			// Released before the map entry is removed, because releasePage finds the view through
			// that map.
			releasePage(position);
			views.remove(position);
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return view == object;
		}
		
		@Override
		public int getCount()
		{
			return files.length;
		}
	}
}
