package ima.controller;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.Map;

import managed_data.Abstract_document;
import managed_data.Managed_transformation_chain;

import net.evvemex.ima.util.CSV_strategy;

public class CSV_import
	extends IMA_managed_document
{

	public CSV_import() {}

    @Override
    public CSV_import model_document() {
        return (CSV_import) super.model_document();
    }

	@Override
	public boolean on_pre_transform(Managed_transformation_chain	transformationChain,
									Abstract_document				sourceDoc,
									Map<Object, Object>				parameters,
									boolean							partialTransformation)
	{
		if (sourceDoc != this) {
			super.on_pre_transform(transformationChain, sourceDoc, parameters, partialTransformation);
			return true;
		}

    	String datasource = sourceDoc.xpath_val("/*/DataSource");
    	if (datasource.isEmpty()) return super.on_pre_transform(transformationChain, sourceDoc, parameters, partialTransformation);

    	try (BufferedInputStream csv_input = new BufferedInputStream(new FileInputStream(datasource))) {
			CSV_strategy 	csv_strategy = new CSV_strategy(csv_input);
	    	String delimiter = String.valueOf(csv_strategy.getDelimiter());
	    	boolean detected_delimiter = (! delimiter.equals("\u0000"));
	    	char other_delimiter = ' ';
	    	switch (delimiter) {
	    		case "\u0000":
	    			delimiter = "";
	    			break;
	    		case "\t":
	    			delimiter = "tab";
	    			break;
	    		case ";":
	    		case ":":
	    			break;
	    		case ",":
	    			delimiter = "comma";
	    			break;
	    		default:
	    			other_delimiter = delimiter.charAt(0);
	    			delimiter = "other";
	    	} // switch

	    	String encapsulator = "";
	    	switch (String.valueOf(csv_strategy.getEncapsulator())) {
	    		case "\u0000":
	    			encapsulator = "none";
	    			break;
	    		case "'":
	    			encapsulator = "apos";
	    			break;
	    		default:
	    			encapsulator = "quot";
	    	} // switch

	    	parameters.put("detected_del", detected_delimiter);
	    	parameters.put("other_del", other_delimiter);
	    	parameters.put("autodetect_del", delimiter);
	    	parameters.put("autodetect_encaps", encapsulator);
		} catch (Exception e) {
			e.printStackTrace();
		}

    	super.on_pre_transform(transformationChain, sourceDoc, parameters, partialTransformation);

        return true;
	}

}
