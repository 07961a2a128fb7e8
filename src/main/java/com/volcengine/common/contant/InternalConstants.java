package com.volcengine.common.contant;

/**
 * Fields declared in an interface are implicitly public static final constants.
 */
public interface InternalConstants {

  // Server status code
  int STATUS_CODE_SUCCESS = 0;

  int REQUEST_RETRY_TIMES = 2;

  // X86 Feature Key
  String ABI_X86_FEATURE_KEY = "veGame.Plugin.X86.Config";

  // ARM_EABI_V7a feature Key
  String ABI_ARMABI_V7A_FEATURE_KEY = "veGame.Plugin.Armeabi-v7a.Config";

  // ARM64_v8a FEATURE Key
  String ABI_ARM64_V8A_FEATURE_KEY = "veGame.Plugin.Arm64-v8a.Config";

  // X86_64 FEATURE Key
  String ABI_X86_64_FEATURE_KEY = "veGame.Plugin.X86_64.Config";

  /**
   * Standard Android ABI names; keep the exact spelling, including hyphens and underscores.
   */
  String ABI_x86_str = "x86";
  String ABI_armeabi_v7a_str = "armeabi-v7a";
  String ABI_arm64_v8a_str = "arm64-v8a";
  String ABI_x86_64_str = "x86_64";
}
