/*
 * Markup element for a Swing_money_field that also accepts cols and currency attributes. When
 * connected, the element's text is read as a Money amount and put into the field, but only if that
 * text is non-empty; an empty element leaves the field as created.
 */
package fad.swingXt.fuml.elm;

import fad.markup.Mapper;
import fad.markup.Processor;
import fad.swingXt.Swing_money_field;
import fad.swingXt.fuml.attr.MoneyFieldAttributes;
import fad.util.Money;

import ixrerix.XML_element;

public class Money_field_markup_node extends Textfield_node
{
    public Money_field_markup_node(XML_element node, Mapper mapper,
            Processor processor)
    {
        super(node, mapper, processor);
    }

    public Object instantiate()
    {
        return new Swing_money_field(8);
    }

    public void on_connected(boolean initial)
    {
        super.on_connected(initial);

        Swing_money_field field = (Swing_money_field) object();

        String value = node().text();
        Money money = new Money(value);

        if (value.length() > 0)
            field.money(money);
    }

    public void init()
    {
        super.init();

        register_connector("cols", MoneyFieldAttributes.columnsConnector);
        register_connector("currency", MoneyFieldAttributes.currencyConnector);
    }
}
