/*
 * Abstract fragment that shows a single image in a zoomable, tiled SubsamplingScaleImageView. The
 * image uri and optional request headers come from the fragment arguments. Loading starts each
 * time the fragment becomes visible, and the loaded flag stops repeat loads after success; going
 * out of view disposes a running download. Remote uris are downloaded to a file through Glide and
 * then shown from that file, while other uris go straight to the view. A blank uri, a download
 * error, or the view's own decode and tile errors all end in onImageFailed, which shows the error
 * layout.
 */
package cn.com.ry.app.mark.common.ui;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import cn.com.ry.app.mark.R;
import cn.com.ry.app.mark.common.glide.GlideApp;
import cn.com.ry.app.mark.ui.LazyFragment;
import cn.com.ry.app.mark.util.RxUtils;
import cn.com.ry.app.mark.util.StringUtils;
import cn.com.ry.app.mark.util.UriUtils;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.ArrayList;

public abstract class BaseImageFragment extends LazyFragment {

    protected SubsamplingScaleImageView imageView;   // 内容图片
    protected ProgressBar progressBar;               // 加载动画
    protected FrameLayout layoutImage;
    protected RelativeLayout errorLayout;            // 错误提示页面
    protected Button reloadButton;                   // 重新加载

    protected Uri imageUri;                          // 图片 uri
    protected ArrayList<String> imageHeaders;        // 请求头
    protected boolean loaded;                        // 是否加载完毕
    /**
     * Holds the current download subscription, so it can be cancelled on leaving view or before a
     * new download starts.
     */
    protected Disposable disposable;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_image_gallery_pager, container, false);

        // 获取参数，加载不同 uri
        Bundle args = getArguments();
        // Arguments must be set before the view is created, because args is used without a null
        // check.
        imageUri = args.getParcelable("arg_image_uri");
        // May be null when no headers were passed; createImageObservable then builds a plain
        // GlideUrl.
        imageHeaders = args.getStringArrayList("arg_image_uri_header");

        layoutImage = rootView.findViewById(R.id.layout_image);
        imageView = rootView.findViewById(R.id.iv_scale);
        // 最小可显示 dpi
        imageView.setMinimumDpi(80);
        // 设置监听
        imageView.setOnImageEventListener(imageEventListener);

        progressBar = rootView.findViewById(R.id.progress_bar);
        errorLayout = rootView.findViewById(R.id.layout_error);
        reloadButton = rootView.findViewById(R.id.btn_reload);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The base onReloadClick is empty; a subclass overrides it to retry.
                onReloadClick();
            }
        });

        return rootView;
    }

    @Override
    protected void onVisible() {
        // Runs on every visibility change; loadImage returns at once after a successful load.
        loadImage();
    }

    @Override
    protected void onInvisible() {
        // Disposing stops a running download while loaded stays false, so the next onVisible
        // starts it again.
        RxUtils.dispose(disposable);
    }

    /**
     * 点击重新加载
     */
    protected void onReloadClick() {

    }

    /**
     * 加载完毕
     */
    protected void onImageLoaded() {
        // Set true so later loadImage calls return at once.
        loaded = true;
        progressBar.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
    }

    /**
     * 加载失败时调用
     */
    protected void onImageFailed() {
        // Left false so the next time the fragment becomes visible, loading is tried again.
        loaded = false;
        progressBar.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
    }

    private void loadImage() {
        // 加载过的不再加载
        if (loaded) {
            return;
        }
        // A null or blank uri counts as a failure and shows the error layout without loading
        // anything.
        if (imageUri == null || StringUtils.isBlank(imageUri.toString())) {
            onImageFailed();
            return;
        }
        if (UriUtils.isRemoteUri(imageUri)) {
            // Cancels any earlier download first, so two downloads cannot both set the image.
            RxUtils.dispose(disposable);

            // The observable emits one file and then completes, so the success consumer and the
            // completion action each run once per download.
            disposable = createImageObservable()
                    .compose(RxUtils.<File>ioToMainTransformer())
                    .doOnSubscribe(new Consumer<Disposable>() {
                        @Override
                        public void accept(Disposable disposable) {
                            // The progress bar shows only when a download subscribes;
                            // onImageLoaded and onImageFailed hide it again.
                            progressBar.setVisibility(View.VISIBLE);
                        }
                    })
                    .subscribe(new Consumer<File>() {
                        @Override
                        public void accept(File file) {
                            // The completion action calls onImageLoaded right after this, before
                            // the view has finished decoding. A later decode error still reaches
                            // onImageFailed through the listener.
                            imageView.setImage(ImageSource
                                    .uri(file.getAbsolutePath())
                                    .tilingEnabled());
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            onImageFailed();
                        }
                    }, new Action() {
                        @Override
                        public void run() {
                            onImageLoaded();
                        }
                    });

        } else {
            // A local uri is marked loaded at once. Decode errors arrive later through the
            // listener and set loaded back to false.
            imageView.setImage(ImageSource.uri(imageUri).tilingEnabled());

            onImageLoaded();
        }
    }

    /**
     * Builds a cold Observable that does its work only on subscribe. It builds a GlideUrl with any
     * headers, downloads the file through GlideApp and emits it. Any exception becomes onError.
     * Protected so a subclass can supply the file another way.
     */
    protected Observable<File> createImageObservable() {
        return Observable.create(new ObservableOnSubscribe<File>() {
            @Override
            public void subscribe(ObservableEmitter<File> e) {
                try {
                    // Each header is a "Name: value" line and goes along with the request.
                    LazyHeaders.Builder headers = new LazyHeaders.Builder();
                    if (imageHeaders != null) {
                        for (String header : imageHeaders) {
                            int colon = header.indexOf(':');
                            // Splits at the first colon, so "Authorization: Bearer x" gives the
                            // name "Authorization" and the value "Bearer x", and any colons in the
                            // value are kept. A line with no colon makes substring throw; the
                            // exception is caught and reaches onImageFailed.
                            headers.addHeader(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
                        }
                    }
                    // An empty list still takes the headers form, while only a null list uses the
                    // plain GlideUrl.
                    GlideUrl glideUrl = imageHeaders != null
                            ? new GlideUrl(imageUri.toString(), headers.build())
                            : new GlideUrl(imageUri.toString());

                    // get() blocks until the download finishes or fails, so this subscription has
                    // to run off the main thread.
                    File file = GlideApp.with(getContext()).download(glideUrl).submit().get();

                    e.onNext(file);
                    e.onComplete();
                } catch (Exception ex) {
                    e.onError(ex);
                }
            }
        });
    }

    /**
     * The listener handles errors for the whole image and for single tiles in the same way: each
     * marks the load failed.
     */
    SubsamplingScaleImageView.DefaultOnImageEventListener imageEventListener = new SubsamplingScaleImageView.DefaultOnImageEventListener() {

        @Override
        public void onImageLoadError(Exception e) {
            onImageFailed();
        }

        @Override
        public void onTileLoadError(Exception e) {
            onImageFailed();
        }
    };
}
