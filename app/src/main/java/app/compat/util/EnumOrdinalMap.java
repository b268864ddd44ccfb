/*
 * Lookup table from CampaignTypes positions to case numbers 1 to 4, sized by the length of
 * CampaignTypes.values(7). Slots not set in the static block stay 0.
 */
package app.compat.util;

import types.CampaignTypes;

public abstract class EnumOrdinalMap {
   public static final int[] ordinalMap = new int[CampaignTypes.values(7).length];

   static {
      try {
         ordinalMap[1] = 1;
      } catch (NoSuchFieldError e) {
      }

      try {
         ordinalMap[3] = 2;
      } catch (NoSuchFieldError e) {
      }

      try {
         ordinalMap[5] = 3;
      } catch (NoSuchFieldError e) {
      }

      try {
         ordinalMap[6] = 4;
      } catch (NoSuchFieldError e) {
      }

   }
}
