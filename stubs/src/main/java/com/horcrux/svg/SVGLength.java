package com.horcrux.svg;

/**
 * Stand-in for react-native-svg's SVGLength (npm react-native-svg; not on Maven, and its class is
 * package-private there): a number with its unit, as AppUtils.convertSvgLength reads it.
 */
public class SVGLength {
  /** In react-native-svg's order, which convertSvgLength switches on by ordinal. */
  public enum UnitType { UNKNOWN, NUMBER, PERCENTAGE, EMS, EXS, PX, CM, MM, IN, PT, PC }

  public final double value;
  public final UnitType unit;

  public SVGLength(double value, UnitType unit) {
    this.value = value;
    this.unit = unit;
  }
}
