// Stand-in for the ad network's slot settings.
package com.learning.excellformula.ads;

public enum AdSettings {
  CONTENT
}
