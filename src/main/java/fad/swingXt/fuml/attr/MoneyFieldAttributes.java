/*
 * Sets the column count and currency of a Swing_money_field from markup text. The currency is
 * changed on the field's Money object, which is then passed back to the field.
 */
package fad.swingXt.fuml.attr;

import fad.lang.Types;
import fad.markup.Attr_connector;
import fad.markup.Node;
import fad.swingXt.Swing_money_field;
import fad.util.Money;

public class MoneyFieldAttributes{

    public static final Attr_connector columnsConnector = new Attr_connector(){
        @Override
        public void connect(Node n, String name, String text) {
            Swing_money_field c = n.object();
            // The column count is decoded as an integer.
            c.setColumns(Types.decodeInt(text));
        }
    };

    public static final Attr_connector currencyConnector = new Attr_connector(){
        @Override
        public void connect(Node n, String name, String text) {
            Swing_money_field c = n.object();
            Money money = c.money();
            // "EURO" matches in any case, while "DM", "RGM" and "M" must match exactly; unknown
            // text keeps the current currency. The Money object is always handed back through
            // c.money.
            if(text.equalsIgnoreCase("EURO")) money.setCurrency(Money.EURO);
            else if(text.equals("DM")) money.setCurrency(Money.DM);
            else if(text.equals("RGM")) money.setCurrency(Money.RGM);
            else if(text.equals("M")) money.setCurrency(Money.MARK);
            c.money(money);
        }
    };
}
