package com.privonex.ucturbo;

/** The release changes known to this install: the manifest and the installed version code. */
final class UpdateExperienceState {
    final ReleaseManifest manifest;
    final int installed;

    UpdateExperienceState(ReleaseManifest manifest, int installed) {
        this.manifest = manifest;
        this.installed = installed;
    }
}
