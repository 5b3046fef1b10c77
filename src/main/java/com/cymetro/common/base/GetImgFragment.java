/*
 * Shows a bottom panel that lets the user take a photo or pick one from the gallery, then turns
 * the chosen image into a file and hands it to the host activity. A click starts the camera
 * (request 11) or the gallery picker (request 12), and onActivityResult takes over when the result
 * comes back. With needCrop set, the image goes to the system crop activity (request 13) and is
 * then cut into a circle. Without it, LoadImageTask downsamples and recompresses the image in the
 * background. The camera and crop target files are fields that outlive a re-creation through the
 * saved state, and notifyImageReady passes the final file to an activity that implements
 * OnImageSelectedListener and then pops the fragment.
 */
package com.cymetro.common.base;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.cymetro.common.R;
import com.cymetro.common.util.CameraUtils;
import com.cymetro.common.util.MyAsyncTask;
import com.cymetro.common.util.UriUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Random;

/**
 * 提供从摄像头获取图片和从相册获取图片的片段，如果
 * 需要对图片进行裁剪，会调起系统裁剪.
 */
@SuppressLint("NewApi")
public class GetImgFragment extends Fragment implements View.OnClickListener {

    /**
     * Read from the fragment arguments in onCreateView; true routes camera and gallery results
     * through startCrop instead of LoadImageTask.
     */
    private boolean needCrop = false;
    private ProgressBar progressBar;
    private View container;
    private LoadImageTask loadTask;
    /**
     * Set before the camera starts so the result handler for request 11 can build a Uri for the
     * photo, since that path reads the file, not the returned Intent.
     */
    private File cameraImageFile;
    /**
     * Destination the crop activity writes into; request 13 later reads it, masks it to a circle
     * and overwrites it.
     */
    private File cropOutputFile;

    /**
     * The decor view gets a known id so the fragment can be added straight into it and cover the
     * whole window. The back stack name must match the one dismissSelf pops.
     */
    public static void show2(Activity activity, boolean needCrop) {
        activity.getWindow().getDecorView().setId(R.id.decor_view);
        Bundle bundle = new Bundle();
        bundle.putBoolean("needCrop", needCrop);
        final FragmentManager fm = activity.getFragmentManager();
        final FragmentTransaction trans = fm.beginTransaction();
        final Fragment fragment = Fragment.instantiate(activity, GetImgFragment.class.getName(), bundle);
        trans.setCustomAnimations(R.animator.from_the_bottom_up, R.animator.from_top_to_bottom,
                R.animator.from_the_bottom_up, R.animator.from_top_to_bottom)
                .add(R.id.decor_view, fragment)
                .addToBackStack("GetImgFragment")
                .commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The camera or crop activity may run while this fragment is re-created, so the file paths
        // are restored under the same keys onSaveInstanceState writes; otherwise the result
        // handler would find null files.
        if (savedInstanceState != null) {
            String cameraPath = savedInstanceState.getString("cameraImageFile");
            String cropPath = savedInstanceState.getString("cropOutputFile");
            if (cameraPath != null) {
                cameraImageFile = new File(cameraPath);
            }
            if (cropPath != null) {
                cropOutputFile = new File(cropPath);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (cameraImageFile != null) {
            outState.putString("cameraImageFile", cameraImageFile.getPath());
        }
        if (cropOutputFile != null) {
            outState.putString("cropOutputFile", cropOutputFile.getPath());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_get_img, container, false);
        rootView.findViewById(R.id.camera_img).setOnClickListener(this);
        rootView.findViewById(R.id.select_img).setOnClickListener(this);
        rootView.findViewById(R.id.cancel).setOnClickListener(this);
        rootView.findViewById(R.id.root_view).setOnClickListener(this);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progress);

        this.container = rootView.findViewById(R.id.container);
        if (getArguments() != null) {
            needCrop = getArguments().getBoolean("needCrop");
        }


        // Slides the panel up into view from 200 pixels below its resting place.
        ObjectAnimator.ofFloat(this.container, "translationY", 200, 0f).setDuration(500).start();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Slides the panel back down by its own height, then cancels a load still running so it
        // does not write a file or notify after the view is gone.
        ObjectAnimator.ofFloat(this.container, "translationY", 0f, this.container.getHeight()).setDuration(500).start();
        if (loadTask != null && loadTask.getStatus() == MyAsyncTask.Status.RUNNING) {
            loadTask.cancel(true);
        }
    }

    @Override
    public void onClick(View v) {
        // Camera photos get the extra "temp" part, e.g. img/ABCDEFGHIJKLMNOP.temp.jpg, which sets
        // them apart from crop and load outputs.
        if (v.getId() == R.id.camera_img) {
            cameraImageFile = createImageFile("temp");
            CameraUtils.startCameraCapture(this, cameraImageFile, 11);
        } else if (v.getId() == R.id.select_img) {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            startActivityForResult(intent, 12);
        } else if (v.getId() == R.id.root_view) {
            dismissSelf();
        } else if (v.getId() == R.id.cancel) {
            dismissSelf();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        System.out.println("Fragment:" + requestCode + ";" + resultCode + ";" + data);
        // Cancelled or failed captures, picks and crops are ignored, and the panel stays open.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 11:
                case 12:
                    Uri uri = null;
                    // Camera results carry the image in the prepared file; gallery results carry a
                    // content Uri in the Intent data.
                    if (requestCode == 11) {
                        uri = Uri.fromFile(cameraImageFile);
                    } else if (requestCode == 12) {
                        uri = data.getData();
                    }
                    if (needCrop) {
                        startCrop(uri);
                    } else {
                        loadTask = new LoadImageTask();
                        loadTask.execute(uri);
                    }

                    break;
                case 13:
                    // cropOutputFile was set by startCrop, or restored from the saved state
                    // after a re-creation.
                    File output = makeCircleImage(cropOutputFile);
                    notifyImageReady(output);
                    break;
                default:
                    break;
            }
        }
    }

    private void notifyImageReady(File output) {
        // The panel closes only when the host is a listener and a file was produced; after a
        // failed load or crop it stays open so the user can try again.
        if (getActivity() instanceof OnImageSelectedListener && output != null) {
            ((OnImageSelectedListener) getActivity()).onImageSelected(output);
            dismissSelf();
        }
    }

    /**
     * 调起系统裁剪
     */
    private void startCrop(Uri uri) {
        // Each crop writes to a new randomly named file under the external cache img directory.
        cropOutputFile = createImageFile();

        // Both Uris are built with FileProvider using the package name as the authority, so the
        // crop activity gets content Uris instead of raw file paths.
        Uri destUri = FileProvider.getUriForFile(getContext(), getActivity().getPackageName(), cropOutputFile);
        Uri srcUri = FileProvider.getUriForFile(getContext(), getActivity().getPackageName(), new File(UriUtils.getPath(getContext(), uri)));

        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(srcUri, "image/*");

        final List<ResolveInfo> cropActivities = queryCropActivities(getActivity(), intent);
        // With no activity able to handle the crop action, the method returns without notice and
        // nothing further happens.
        if (cropActivities.size() == 0) {
            return;
        }
        // The crop app writes its result into our destUri, so each package that can resolve the
        // intent is granted write access first.
        for (ResolveInfo info : cropActivities) {
            String packageName = info.activityInfo.packageName;
            getActivity().grantUriPermission(packageName, destUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // Source sizes are measured only for paths that don't look like an http(s) address.
        // Decoding with inJustDecodeBounds fills in the width and height without loading pixels.
        if (srcUri == null || !srcUri.getPath().matches(".*https?://.*")) {

            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                InputStream in = getActivity().getContentResolver().openInputStream(srcUri);
                try {
                    BitmapFactory.decodeStream(in, null, options);
                } finally {
                    if (in != null) {
                        in.close();
                    }
                }
                // Large images get a 200x200 output: a 1024x768 source asks for 200x200, while a
                // 150x150 source sets no output size.
                if (options.outWidth > 200 || options.outHeight > 200) {
                    intent.putExtra("outputX", 200);
                    intent.putExtra("outputY", 200);
                }
            } catch (Exception e) {
                Toast.makeText(getActivity(), R.string.read_img_fail, Toast.LENGTH_SHORT).show();
                return;
            }

        }
        intent.putExtra("scale", true);              //设置是否保持比例
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, destUri);          //给目标对象设置uri
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); //设置临时权限
        startActivityForResult(intent, 13);   //得到的图片
    }

    /**
     * 创建一个临时File用来存放相机拍下来的图片，或者用来存放裁剪后的图片
     *
     * @param exts 文件的后缀名
     * @return 返回一个临时文件
     * @throws RuntimeException 创建父目录失败的时候抛异常
     */
    private File createImageFile(String... exts) {
        StringBuilder fileExt = new StringBuilder();
        for (String ext : exts) {
            fileExt.append('.').append(ext);
        }
        // The optional extensions are joined before ".jpg": no arguments gives img/NAME.jpg,
        // ("temp") gives img/NAME.temp.jpg. The parent directory is created on demand, and a
        // failure throws, so callers always get a file whose directory exists.
        File file = new File(getActivity().getExternalCacheDir(), "img" + File.separator + randomFileName() + fileExt.toString() + ".jpg");
        if (file.getParentFile().exists() || file.getParentFile().mkdirs()) {
        } else {
            throw new RuntimeException("new File failed");
        }
        return file;
    }

    private void dismissSelf() {
        // Removes the transaction added by show2 and everything above it, which triggers the exit
        // animation and onDestroyView.
        getFragmentManager().popBackStack("GetImgFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    private String randomFileName() {
        StringBuilder name = new StringBuilder();
        // Sixteen letters, each from A to Z, make a name such as QWERTYUIOPASDFGH; the names are
        // not checked for collisions.
        for (int i = 0; i < 16; i++) {
            char temp = (char) randomInt('A', 'Z');
            name.append(temp);
        }
        return name.toString();
    }

    /**
     * 随机生成from到to之间的整数（包含from，包含to）
     */
    public static int randomInt(int from, int to) {
        Random r = new Random();
        // nextInt takes an exclusive bound, hence the +1. For ('A','Z') that is 65 + nextInt(26),
        // which gives 65 to 90.
        return from + r.nextInt(to + 1 - from);
    }

    /**
     * 把图片变成圆形
     *
     * @param file 需要处理的图片
     * @return 返回一个图片的地址
     */
    private File makeCircleImage(File file) {
        // Reads the crop output back from disk and masks it to a circle, then writes it to the
        // same file as PNG so the corners stay transparent.
        Bitmap bitmap = BitmapFactory.decodeFile(file.toString());

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();

        //画圆形图片
        paint.setAntiAlias(true);
        paint.setColor(0xff434343);
        canvas.drawARGB(0, 0, 0, 0);
        // The radius is the mean of the half-width and half-height: a 200x200 bitmap gives a
        // circle of radius 100 at (100,100). On a non-square bitmap the circle is clipped along
        // the shorter side.
        canvas.drawCircle(width / 2, height / 2, (height + width) / 4, paint);
        // SRC_IN keeps the source bitmap's pixels only where the circle was drawn, so the gray
        // fill color never appears in the result.
        paint.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);

        return saveBitmap(output, file, Bitmap.CompressFormat.PNG);
    }

    /**
     * 将Bitmap保存到file
     *
     * @param bitmap bitmap
     * @param file   放置位置
     * @return 返回保存的位置
     */
    private File saveBitmap(Bitmap bitmap, File file, Bitmap.CompressFormat format) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // For lossy formats the quality drops from 100 in steps of 2 until the encoded size is
            // at most 50 KB. If even quality 2 is larger, the loop stops at q=0 and the quality-2
            // bytes are written.
            if (format != Bitmap.CompressFormat.PNG) {
                int q = 100;
                ByteArrayOutputStream outputStream;
                outputStream = new ByteArrayOutputStream();
                while (true) {
                    if (q <= 0) {
                        break;
                    }
                    outputStream.reset();
                    bitmap.compress(format, q, outputStream);
                    if (outputStream.size() <= 50 * 1024) {
                        break;
                    }
                    q -= 2;
                }
                System.out.println("q= " + q);
                out.write(outputStream.toByteArray());
            } else {
                if (!bitmap.compress(format, 100, out)) {
                    // PNG ignores quality, so it is written once at 100; a failed compress returns
                    // null, as do the caught I/O errors.
                    return null;
                }
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return file;
    }

    /**
     * The host activity implements this to receive the final image file; the fragment checks for
     * it with instanceof.
     */
    public interface OnImageSelectedListener {
        void onImageSelected(File image);
    }

    /**
     * 查询启动裁剪所需的activity
     */
    private static List<ResolveInfo> queryCropActivities(Activity activity, Intent intent) {
        // MATCH_DEFAULT_ONLY limits the results to activities that accept implicit intents, i.e.
        // those the crop intent can really start.
        return activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
    }

    private class LoadImageTask extends MyAsyncTask<Uri, File, File> {

        @Override
        protected void onPreExecute() {
            // The progress bar shows while the image is copied and recompressed and is hidden
            // again in onImageLoaded.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected File doInBackground(Uri... params) {
            return decodeImage(params);
        }

        @Override
        protected void onPostExecute(File file) {
            onImageLoaded(file);
        }


        @Override
        protected void onCancelled(File file) {
            handleCancelled(file);
        }

        protected File decodeImage(Uri... params) {
            Uri uri = params[0];
            File output = null;
            InputStream is = null;
            try {
                // Each early return gives null, which notifyImageReady ignores, so the panel stays
                // open.
                if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    return output;
                }
                File target = createImageFile();
                if (target.getParentFile().exists() || target.getParentFile().mkdirs()) {
                } else {
                    return output;
                }
                is = getActivity().getContentResolver().openInputStream(uri);
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                byte[] buff = new byte[1024];
                int len;
                // The whole image is buffered in memory 1 KB at a time, and cancellation is
                // checked after each read so onDestroyView can stop a long copy.
                while ((len = is.read(buff)) != -1) {
                    if (isCancelled()) {
                        System.out.println("已取消：" + os.toByteArray().length);
                        return output;
                    }
                    os.write(buff, 0, len);
                }
                byte[] buf = os.toByteArray();

                int maxP = 800;
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(buf, 0, buf.length, opt);
                int outHeight = opt.outHeight;
                int outWidth = opt.outWidth;
                // Integer division picks a power-of-none sample factor: a 3000x2000 image gives
                // max(3, 2) = 3. Images under 800 pixels on both sides give 0, which the decoder
                // treats as 1, i.e. no downsampling.
                int scale = Math.max(outHeight / maxP, outWidth / maxP);
                opt.inSampleSize = scale;
                opt.inJustDecodeBounds = false;
                Bitmap src = BitmapFactory.decodeByteArray(buf, 0, buf.length, opt);
                System.out.println(outHeight + ";" + outWidth);
                System.out.println(src.getHeight() + ";" + src.getWidth());
                // The decoded bitmap is saved as JPEG through the quality loop, so the output aims
                // at 50 KB or less.
                output = saveBitmap(src, target, Bitmap.CompressFormat.JPEG);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return output;
        }

        protected void onImageLoaded(File file) {
            // The progress bar hides even when file is null; only a non-null file reaches the
            // listener.
            progressBar.setVisibility(View.GONE);
            notifyImageReady(file);
        }

        protected void handleCancelled(File img) {
            super.onCancelled(img);
            System.out.println("中断~~");
        }
    }

}
