// Stand-in for the uni-app runtime: a JS callback handed to a module method.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
  /** Answers JS once; the callback is then released. */
  void invoke(Object data);

  /** Answers JS and keeps the callback for more answers. */
  void invokeAndKeepAlive(Object data);
}
