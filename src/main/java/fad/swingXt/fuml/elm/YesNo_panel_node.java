/*
 * Creates an IDAYesNoPanel and maps five attributes onto it: yesValue, noValue and noneValue
 * through one value connector, and yesCaption and noCaption through one caption connector. Its
 * on_should_connect and on_connected overrides are empty and do not call super, so the base
 * class's behaviour for those steps is skipped for this node.
 */
package fad.swingXt.fuml.elm;

import fad.markup.Attr_connector;
import fad.markup.Mapper;
import fad.markup.Node;
import fad.markup.Processor;
import fad.swingXt.IDAYesNoPanel;

import ixrerix.XML_element;

public class YesNo_panel_node extends Component_node_base {

  public YesNo_panel_node(XML_element src, Mapper mapper, Processor proc) {
    super(src, mapper, proc);
  }

  @Override
  public Object instantiate() {
    return new IDAYesNoPanel();
  }

  @Override
  public void init() {
	  super.init();
	  register_connector("yesValue", valueConnector);
	  register_connector("noValue", valueConnector);
	  register_connector("noneValue", valueConnector);
	  register_connector("yesCaption", captionConnector);
	  register_connector("noCaption", captionConnector);
  }

  @Override
  public void on_should_connect() {

  }

  @Override
  public void on_connected(boolean created) {

  }

  public static final Attr_connector valueConnector = new Attr_connector() {
        public void connect(Node n, String attr, String val) {
        	IDAYesNoPanel p = (IDAYesNoPanel) n.object();
            // The attribute name, not the connector, picks the setter, so one connector serves
            // several registrations; any other name is ignored.
            switch (attr) {
                case "yesValue": 
                    p.setYesValue(val);
                    break;
                case "noValue": 
                    p.setNoValue(val);
                    break;
                case "noneValue": 
                    p.setNoneValue(val);
                    break;
            }
        }
    };
    
    public static final Attr_connector captionConnector = new Attr_connector() {
          public void connect(Node n, String attr, String val) {
        	  IDAYesNoPanel p = (IDAYesNoPanel) n.object();
              switch (attr) {
                  case "yesCaption": 
                      p.setYesCaption(val);
                      break;
                  case "noCaption": 
                      p.setNoCaption(val);
                      break;
              }
          }
      };
}
