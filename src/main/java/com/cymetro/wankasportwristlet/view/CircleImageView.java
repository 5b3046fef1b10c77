/*
 * onDraw turns the current drawable into a bitmap and wraps it in a BitmapShader whose matrix does
 * the centerCrop scaling. It then fills a circle with that paint, so the crop happens in the
 * shader rather than in a new bitmap. The shader is rebuilt only when the drawable object or the
 * content size changes. setImageDrawable clears the cached drawable to force a rebuild.
 */
package com.cymetro.wankasportwristlet.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形头像：图片按中心裁剪（centerCrop）填满控件，并裁成内切圆显示。
 */
public class CircleImageView extends ImageView {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix shaderMatrix = new Matrix();
    /**
     * 上次生成着色器所用的图片与尺寸，图片或尺寸变化时重新生成
     */
    private Drawable shaderDrawable;
    private int shaderWidth, shaderHeight;

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        // Sizes exclude padding, so the circle fits inside the padded content area.
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (drawable == null || width <= 0 || height <= 0) {
            return;
        }
        // The comparison is by identity, so a different drawable set by any route other than
        // setImageDrawable is still noticed here.
        if (drawable != shaderDrawable || width != shaderWidth || height != shaderHeight) {
            Bitmap bitmap = toBitmap(drawable, width, height);
            if (bitmap == null) {
                return;
            }
            setupShader(bitmap, width, height);
            shaderDrawable = drawable;
        }
        // Half the shorter side gives the largest circle that fits in the content area.
        float radius = Math.min(width, height) / 2f;
        canvas.drawCircle(getPaddingLeft() + width / 2f, getPaddingTop() + height / 2f, radius, paint);
    }

    private void setupShader(Bitmap bitmap, int width, int height) {
        shaderWidth = width;
        shaderHeight = height;
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        // centerCrop：按较大的缩放比填满，再居中
        float scale = Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        // The padding is added because the shader maps bitmap pixels into canvas coordinates.
        // Example: a 200x100 bitmap in a 100x100 area gives scale max(0.5, 1.0) = 1, dx = -50 and
        // dy = 0, so the middle 100 pixels of the width show.
        float dx = (width - bitmap.getWidth() * scale) / 2f + getPaddingLeft();
        float dy = (height - bitmap.getHeight() * scale) / 2f + getPaddingTop();
        shaderMatrix.setScale(scale, scale);
        shaderMatrix.postTranslate(dx, dy);
        shader.setLocalMatrix(shaderMatrix);
        paint.setShader(shader);
    }

    private static Bitmap toBitmap(Drawable drawable, int width, int height) {
        // A BitmapDrawable's own bitmap is used unscaled, since the shader matrix does the
        // scaling.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without an intrinsic size report -1 and are rendered at the content size
        // instead.
        int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : width;
        int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : height;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // 同一个 Drawable 对象内容可能已变（如淡入动画），强制重新生成
        shaderDrawable = null;
        invalidate();
    }
}
