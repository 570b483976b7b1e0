/* Stand-in for the image picker library com.lcw.library.imagepicker (not served by any registry):
 * the picker screen, built in code. It lists the device's images (or videos when showImage is
 * off), newest first, draws them with the ImagePicker's loader, lets the user tap up to the
 * max count and answers RESULT_OK with the paths as the "selectItems" string list. Back
 * answers RESULT_CANCELED. */
package com.lcw.library.imagepicker.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lcw.library.imagepicker.ImagePicker;

import java.util.ArrayList;
import java.util.List;

public class ImagePickerActivity extends Activity {

    private final List<String> paths = new ArrayList<>();
    private final ArrayList<String> selected = new ArrayList<>();
    private ImagePicker picker;
    private Button confirm;
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        picker = ImagePicker.getInstance();
        loadPaths();

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        LinearLayout bar = new LinearLayout(this);
        bar.setBackgroundColor(Color.DKGRAY);
        TextView title = new TextView(this);
        title.setText(picker.getTitle());
        title.setTextColor(Color.WHITE);
        title.setTextSize(18);
        title.setPadding(24, 24, 24, 24);
        bar.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        confirm = new Button(this);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putStringArrayListExtra(ImagePicker.EXTRA_SELECT_IMAGES, selected);
                setResult(RESULT_OK, data);
                finish();
            }
        });
        bar.addView(confirm);
        root.addView(bar);

        final int cellSize = getResources().getDisplayMetrics().widthPixels / 3;
        GridView grid = new GridView(this);
        grid.setNumColumns(3);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return paths.size();
            }

            @Override
            public Object getItem(int position) {
                return paths.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                FrameLayout cell = (FrameLayout) convertView;
                if (cell == null) {
                    cell = new FrameLayout(ImagePickerActivity.this);
                    cell.setLayoutParams(new AbsListView.LayoutParams(cellSize, cellSize));
                    ImageView image = new ImageView(ImagePickerActivity.this);
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    cell.addView(image, new FrameLayout.LayoutParams(cellSize, cellSize));
                    TextView mark = new TextView(ImagePickerActivity.this);
                    mark.setText("✓");
                    mark.setTextColor(Color.WHITE);
                    mark.setBackgroundColor(0x8000A000);
                    mark.setPadding(12, 4, 12, 4);
                    cell.addView(mark, new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                }
                String path = paths.get(position);
                ImageView image = (ImageView) cell.getChildAt(0);
                if (!path.equals(cell.getTag())) {
                    cell.setTag(path);
                    picker.getImageLoader().loadImage(image, path);
                }
                cell.getChildAt(1).setVisibility(selected.contains(path) ? View.VISIBLE : View.GONE);
                return cell;
            }
        };
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String path = paths.get(position);
                if (selected.contains(path)) {
                    selected.remove(path);
                } else if (selected.size() < picker.getMaxCount()) {
                    selected.add(path);
                } else {
                    Toast.makeText(ImagePickerActivity.this, "最多选择" + picker.getMaxCount() + "个", Toast.LENGTH_SHORT).show();
                    return;
                }
                updateConfirm();
                adapter.notifyDataSetChanged();
            }
        });
        root.addView(grid, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        updateConfirm();
        setContentView(root);
    }

    private void loadPaths() {
        Uri uri;
        String data;
        String dateAdded;
        if (picker.isShowImage()) {
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            data = MediaStore.Images.Media.DATA;
            dateAdded = MediaStore.Images.Media.DATE_ADDED;
        } else {
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            data = MediaStore.Video.Media.DATA;
            dateAdded = MediaStore.Video.Media.DATE_ADDED;
        }
        Cursor cursor = getContentResolver().query(uri, new String[]{data}, null, null, dateAdded + " DESC");
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                paths.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
    }

    private void updateConfirm() {
        confirm.setText("确定(" + selected.size() + "/" + picker.getMaxCount() + ")");
        confirm.setEnabled(!selected.isEmpty());
    }
}
