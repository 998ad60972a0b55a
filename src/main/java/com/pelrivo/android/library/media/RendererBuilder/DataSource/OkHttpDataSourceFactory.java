package com.pelrivo.android.library.media.RendererBuilder.DataSource;

import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import okhttp3.CacheControl;
import okhttp3.Call;

/**
 * Creates OkHttp-backed HTTP data sources for ExoPlayer that share one call factory, user agent,
 * listener and cache control.
 */
public final class OkHttpDataSourceFactory extends HttpDataSource.BaseFactory {

	  private final Call.Factory callFactory;
	  private final String userAgent;
	  private final TransferListener listener;
	  private final CacheControl cacheControl;

	  /**
	   * @param callFactory A {@link Call.Factory} (typically an {@link OkHttpClient}) for use
	   *     by the sources created by the factory.
	   * @param userAgent The user agent that will be used, unless overridden.
	   * @param listener An optional listener.
	   */
	  public OkHttpDataSourceFactory(
	      Call.Factory callFactory, String userAgent, TransferListener listener) {
	    // Passing null cache control leaves the Cache-Control header unset.
	    this(callFactory, userAgent, listener, null);
	  }

	  /**
	   * @param callFactory A {@link Call.Factory} (typically an {@link OkHttpClient}) for use
	   *     by the sources created by the factory.
	   * @param userAgent The user agent that will be used, unless overridden.
	   * @param listener An optional listener.
	   * @param cacheControl An optional {@link CacheControl} for setting the Cache-Control header.
	   */
	  public OkHttpDataSourceFactory(
	      Call.Factory callFactory, String userAgent, TransferListener listener,
	      CacheControl cacheControl) {
	    this.callFactory = callFactory;
	    this.userAgent = userAgent;
	    this.listener = listener;
	    this.cacheControl = cacheControl;
	  }

	  @Override
	  protected OkHttpDataSource createDataSourceInternal(
	      HttpDataSource.RequestProperties defaultRequestProperties) {
	    // The third argument, a content type predicate, is null, so responses are not filtered by
	    // content type.
	    OkHttpDataSource dataSource = new OkHttpDataSource(callFactory, userAgent, null, listener,
	        cacheControl, defaultRequestProperties);
	    return dataSource;
	  }
	}
