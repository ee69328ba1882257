/*
 * Maps a card name to a drawable id: lowercased, spaces become underscores, prefixed with card_;
 * getIdentifier gives 0 when no such drawable exists.
 */
package com.soldevel.whistle;

import com.ht.commons.AppContext;

public class CardResolver {
        public static int getCardDrawableId(String cardName) {
            String cardDrawableName = "card_" + cardName.toLowerCase().replace(" ", "_");
            return AppContext.get().getResources().getIdentifier(cardDrawableName, "drawable", AppContext.get().getPackageName());
        }

}
