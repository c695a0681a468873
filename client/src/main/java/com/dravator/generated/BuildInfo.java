/*
 * Holds build metadata as public static constants, each wrapped in Optional so a missing value is
 * Optional.empty() rather than null; callers read them directly, with no setup or call order.
 */
package com.dravator.generated;

import java.util.Optional;

/**
 * Auto-generated class to expose build information.
 */
public class BuildInfo {
    public static final Optional<String> GIT_COMMIT_SHORT = Optional.of("439b3b8b9125");
    public static final Optional<String> GIT_COMMIT_TIME = Optional.of("2026-06-02T16:57:40+00:00");
    public static final Optional<String> GIT_COMMIT_AUTHOR_NAME = Optional.of("build-author");
    public static final Optional<String> GIT_COMMIT_AUTHOR_EMAIL = Optional.of("build-author@users.example");
    /**
     * These three fields are empty here, so any reader must handle the absent case, for example
     * with orElse.
     */
    public static final Optional<String> GIT_DIRTIED_COMMIT_SHORT = Optional.empty();
    public static final Optional<String> BUILD_USER = Optional.empty();
    public static final Optional<String> BUILD_TIMESTAMP = Optional.empty();
}
