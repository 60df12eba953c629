package com.privonex.ucturbo.history;

/** How private the browsing around a history call is; UNKNOWN is treated as private and locked. */
public enum PrivacyState { NORMAL, PRIVATE, UNKNOWN }
