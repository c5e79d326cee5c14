/*
 * Turns a cell value into the text a renderer shows. The default constant uses toString and turns
 * null into "". A Managed_id_list_to_document_list is first replaced by its first element, or by
 * an empty string when the list is empty.
 */
package fad.swingXt.renderer;

import fusion.lang.Strings;

import managed_data.Managed_id_list_to_document_list;

public interface StringConverter
{
	public static StringConverter TO_STRING_CONVERTER = new StringConverter()
	{
		@Override
		public String getStringValue(Object obj)
		{
			if (obj instanceof Managed_id_list_to_document_list)
			{
				Managed_id_list_to_document_list list = (Managed_id_list_to_document_list) obj;
				obj = list.isEmpty() ? Strings.EMPTY : list.get(0);
			} // if
			return obj != null ? obj.toString() : "";
		} // getStringValue
	};

	public String getStringValue(Object value);
} // StringConverter
