/*
 * Shows the items of a local directory one per page in a ViewPager, building each page by content
 * type: an image scaled to screen width, a looping video, an audio page played through one shared
 * MediaPlayer, the start of a text file, or a no-preview page. The adapter keeps live pages in a
 * map so that recycleItem, stopVideoPlayback and updateInterface can reach them by position. index
 * tracks the visible page. Each page change runs updateInterface, which refreshes the title and
 * selection check box, stops all playback and starts media for the current page only.
 * onDestroyDialog frees the bitmaps and the player.
 */
package com.melvenia.ftpclientlibrary;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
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

public class PreviewDialogWrapper extends DialogWrapper
{
    public interface OnPreviewListener
    {
        void onItemSelected(DirectoryItem item, boolean selected);
        boolean isItemSelected(DirectoryItem item);
    }

    /**
     * Stored as the tag of each page view so that the recycling and playback code can tell which
     * layout a page holds.
     */
    private enum Type {NONE, IMAGE, VIDEO, AUDIO, TEXT}

    /**
     * Joined with each item name to form the local path that every page reads from.
     */
    private String directory;
    /**
     * Current page position, kept in step by onPageSelected; the check box reports selection for
     * the item at this index.
     */
    private int index;
    private DirectoryItem[] items;
    private OnPreviewListener listener;

    private TextView textView;
    private ViewPager viewPager;
    private CheckBox checkBox;

    /**
     * One player shared by every audio page; onDestroyDialog releases it and sets it to null, and
     * onCreateDialog builds a new one if the dialog is shown again.
     */
    private MediaPlayer mediaPlayer;

    public PreviewDialogWrapper(String directory, int index, DirectoryItem[] items, OnPreviewListener listener)
    {
        mediaPlayer = new MediaPlayer();

        this.directory = directory;
        this.index = index;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(AppActivity activity, Bundle savedInstanceState)
    {
        if (mediaPlayer == null)
        {
            mediaPlayer = new MediaPlayer();
        }
        View view = activity.getLayoutInflater().inflate(R.layout.preview, null);

        textView = (TextView) view.findViewById(R.id.text_view);

        viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        viewPager.setAdapter(new Adapter());
        // The initial page is set before the change listener is added, so no onPageSelected fires
        // for it; instead, the interface is refreshed when that page is instantiated.
        viewPager.setCurrentItem(index);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
            @Override public void onPageSelected(int position)
            {
                PreviewDialogWrapper.this.index = position;
                updateInterface();
            }
            @Override public void onPageScrollStateChanged(int state) {}
        });

        checkBox = (CheckBox) view.findViewById(R.id.check_box);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // updateInterface sets this box from isItemSelected, which fires this listener
                // whenever the state changes and echoes the same value back through
                // onItemSelected.
                PreviewDialogWrapper.this.listener.onItemSelected(PreviewDialogWrapper.this.items[PreviewDialogWrapper.this.index], isChecked);
            }
        });

        // Keeps one page on each side of the current one; pages farther away go through
        // destroyItem, which frees their bitmaps.
        viewPager.setOffscreenPageLimit(1);

        // The support AlertDialog constructor is protected, hence the empty anonymous subclass.
        AlertDialog dialog = new AlertDialog(activity) {};
        dialog.setTitle(R.string.preview);
        dialog.setView(view);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, Utils.getString(R.string.close), Utils.NULL_CLICK_LISTENER);

        return dialog;
    }

    @Override
    public void onDestroyDialog()
    {
        // Bitmaps are recycled first, while the adapter's map still holds the live pages needed to
        // find them.
        recycleItemData();
        mediaPlayer.stop();
        mediaPlayer.release();
        mediaPlayer = null;
    }

    private class Adapter extends PagerAdapter
    {
        /**
         * Live page views by position; getView returns null for any position that is not
         * instantiated or has been destroyed.
         */
        HashMap<Integer, View> pages = new HashMap<>();

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            container.removeView((View) object);
            // recycleItem looks the view up in pages, so it must run before the entry is removed.
            recycleItem(position);
            pages.remove(position);
        }

        @Override
        public int getCount()
        {
            return items.length;
        }

        public View getView(int position)
        {
            return pages.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            View view = createView(position);
            container.addView(view);
            pages.put(position, view);

            // refresh the interface once the current page exists
            if (PreviewDialogWrapper.this.index == position)
            {
                // updateInterface reads the current page through getView without a null check, so
                // it can only run once that page is in the map.
                updateInterface();
            }

            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            // instantiateItem returns the page view itself as the key object.
            return view == object;
        }

        @SuppressLint("InflateParams")
        private View createView(int position)
        {
            // Types are tested in the order image, video, audio, text; an image that fails to
            // decode matches none of the later prefixes and ends on the no-preview page.
            DirectoryItem item = items[position];

            // image
            if (item.isFile() && App.instance().getFileTypeManager().getContentTypeForFilename(item.getName()).startsWith("image/"))
            {
                String path = Utils.concatPaths(directory, item.getName());

                // decode image
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                if (bitmap != null)
                {
                    // resize
                    int width = App.instance().getResources().getDisplayMetrics().widthPixels;
                    int oldWidth = bitmap.getWidth();
                    int oldHeight = bitmap.getHeight();
                    // Scales to the screen width and keeps the aspect ratio, enlarging small
                    // images too: on a 1080-pixel screen, 2160x1440 and 540x360 both become
                    // 1080x720.
                    double ratio = (double) width / oldWidth;
                    Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, (int) Math.round(oldWidth * ratio), (int) Math.round(oldHeight * ratio), false);
                    // createScaledBitmap can return the same bitmap when no scaling is needed, and
                    // recycling it then would free the image about to be shown.
                    if (bitmap != newBitmap)
                    {
                        bitmap.recycle();
                        bitmap = newBitmap;
                    }

                    View view = getActivity().getLayoutInflater().inflate(R.layout.preview_image, null);
                    ImageView imageView = (ImageView) view.findViewById(R.id.image_view);
                    imageView.setImageBitmap(bitmap);
                    view.setTag(Type.IMAGE);

                    return view;
                }
            }

            // video
            if (item.isFile() && App.instance().getFileTypeManager().getContentTypeForFilename(item.getName()).startsWith("video/"))
            {
                View view = getActivity().getLayoutInflater().inflate(R.layout.preview_video, null);
                final TextureVideoView videoView = (TextureVideoView) view.findViewById(R.id.video_view);
                // This local textView is the page's own error label, not the title field.
                final TextView textView = (TextView) view.findViewById(R.id.text_view);

                // Returning true marks the error as handled; hiding the video also makes
                // updateInterface skip starting it.
                videoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
                {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra)
                    {
                        videoView.stopPlayback();
                        videoView.setVisibility(View.GONE);
                        textView.setVisibility(View.VISIBLE);
                        return true;
                    }
                });
                videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                {
                    @Override
                    public void onCompletion(MediaPlayer mp)
                    {
                        videoView.start();
                    }
                });
                videoView.setVideoPath(Utils.concatPaths(directory, item.getName()));
                // Positions playback at 1 ms without starting it; updateInterface starts the video
                // only while this page is current.
                videoView.seekTo(1);
                view.setTag(Type.VIDEO);

                return view;
            }

            // audio
            if (item.isFile() && App.instance().getFileTypeManager().getContentTypeForFilename(item.getName()).startsWith("audio/"))
            {
                View view = getActivity().getLayoutInflater().inflate(R.layout.preview_audio, null);
                view.setTag(Type.AUDIO);

                return view;
            }

            // text
            if (item.isFile() && App.instance().getFileTypeManager().getContentTypeForFilename(item.getName()).startsWith("text/"))
            {
                View view = getActivity().getLayoutInflater().inflate(R.layout.preview_text, null);
                try
                {
                    FileInputStream fileInputStream = new FileInputStream(Utils.concatPaths(directory, item.getName()));
                    // A 25000-byte file is flagged and shows its first 10000 bytes followed by the
                    // truncated notice; the single read fills at most the buffer.
                    boolean truncated = fileInputStream.available() > 10000; // check if file is too long
                    byte[] bytes = new byte[10000]; // only read 10000 bytes

                    int count = fileInputStream.read(bytes);
                    // An empty file reads -1 and reaches the no-preview page through the catch
                    // below.
                    if (count == -1)
                    {
                        throw new IOException();
                    }

                    String string = new String(bytes, 0, count);
                    if (truncated)
                    {
                        string += Utils.getString(R.string.truncated);
                    }

                    TextView textView = (TextView) view.findViewById(R.id.text_view);
                    textView.setText(string);
                    view.setTag(Type.TEXT);

                    return view;
                }
                catch (IOException e)
                {
                    // unreadable or empty file, fall back to no preview
                }
            }

            // no preview
            View view = getActivity().getLayoutInflater().inflate(R.layout.preview_none, null);
            view.setTag(Type.NONE);

            return view;
        }
    }

    private void recycleItem(int position)
    {
        View view = ((Adapter)viewPager.getAdapter()).getView(position);
        // Only image pages hold a bitmap to free; a position with no live page yields null and is
        // skipped.
        if (view != null && view.getTag().equals(Type.IMAGE))
        {
            ImageView imageView = (ImageView) view.findViewById(R.id.image_view);
            BitmapDrawable bitmapDrawable = (BitmapDrawable) imageView.getDrawable();
            bitmapDrawable.getBitmap().recycle();
        }
    }

    private void recycleItemData()
    {
        for (int i = 0; i < items.length; i++)
        {
            recycleItem(i);
        }
    }

    private void updateInterface()
    {
        DirectoryItem item = items[index];
        // Passes the 1-based pager position and the item count, so the third of ten pages gets 3
        // and 10.
        textView.setText(Utils.formatString(R.string.preview_s_d_d, item.getName(), viewPager.getCurrentItem() + 1, items.length));
        checkBox.setChecked(listener.isItemSelected(item));

        /* stop video */
        stopVideoPlayback();

        /* audio */
        if (mediaPlayer.isPlaying())
        {
            // With all videos stopped above and the player halted here, only the current page
            // plays afterwards.
            mediaPlayer.stop();
        }
        View view = ((Adapter) viewPager.getAdapter()).getView(index);
        if (view.getTag().equals(Type.VIDEO))
        {
            TextureVideoView videoView = (TextureVideoView) view.findViewById(R.id.video_view);

            // A hidden video view means its error handler already fired, so it is not restarted.
            if (videoView.getVisibility() == View.VISIBLE)
            {
                videoView.resume();
                videoView.start();
            }
        }
        else if (view.getTag().equals(Type.AUDIO))
        {
            final ImageView imageView = (ImageView) view.findViewById(R.id.image_view);
            final TextView textView = (TextView) view.findViewById(R.id.text_view);

            // try to read audio file
            if (imageView.getVisibility() == View.VISIBLE)
            {
                // reset returns the player to its idle state, the only state in which
                // setDataSource is accepted, after it may have played another file.
                mediaPlayer.reset();
                try
                {
                    mediaPlayer.setDataSource(Utils.concatPaths(directory, item.getName()));
                    // prepare is synchronous, so a load failure surfaces here and the page
                    // switches to its error label without playing.
                    mediaPlayer.prepare();
                }
                catch (IOException e)
                {
                    imageView.setVisibility(View.GONE);
                    textView.setVisibility(View.VISIBLE);
                    return;
                }

                mediaPlayer.setLooping(true);
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
                {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra)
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

    /**
     * Only videos that are currently playing are touched; stopPlayback drops their source, so the
     * path is set again and seeked to 1 ms, letting updateInterface restart the video when its
     * page returns.
     */
    private void stopVideoPlayback()
    {
        for (int i = 0; i < items.length; i++)
        {
            View view = ((Adapter) viewPager.getAdapter()).getView(i);
            if (view != null && view.getTag().equals(Type.VIDEO))
            {
                TextureVideoView videoView = (TextureVideoView) view.findViewById(R.id.video_view);
                if (videoView != null && videoView.isPlaying())
                {
                    videoView.stopPlayback();
                    videoView.setVideoPath(Utils.concatPaths(directory, items[i].getName()));
                    videoView.seekTo(1);
                }
            }
        }
    }
}
