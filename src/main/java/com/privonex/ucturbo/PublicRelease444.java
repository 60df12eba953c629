package com.privonex.ucturbo;

/** Switch for the "Beta" wordmark badge. */
final class PublicRelease444 {
  /**
   * Cannot be instantiated. SHOW_BETA_BADGE is a compile-time constant, so callers inline its
   * value when compiled.
   */
  private PublicRelease444() {}

  /** Whether the beta badge is shown. */
  static final boolean SHOW_BETA_BADGE = false;
}
