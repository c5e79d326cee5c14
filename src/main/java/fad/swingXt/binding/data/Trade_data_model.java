/*
 * A list model of Managed_document entries tied to one relation name, which its loader reads back
 * to build the query. It installs that loader on construction and creates records that expose each
 * document's "Name" and an id.
 */
package fad.swingXt.binding.data;

import managed_data.Managed_document;

public class Trade_data_model extends Array_list_data_model<Managed_document> {

    private final String relation;

    public String relation() { return relation; }
    
    public Trade_data_model(String rel) {
        this.relation = rel;
        loader(new Trade_data_model_loader());        
    }
    
    @Override
    public Data_model.Record createRecord(int index) {
        return new Trade_data_model_record(index);
    }
    
    private class Trade_data_model_record extends Array_list_record {

        public Trade_data_model_record(int index) {
            super(index);
        }
        
        @Override
        public ID getId() {
            // The "Alle" entry gets the fixed id "all"; every other document uses its own "id"
            // value.
            return ( (Managed_document) getData()).get("Name").equals("Alle") ? new String_id("all")  : new String_id( (String)((Managed_document) getData()).get("id")) ;
        }

        @Override
        public Object getValue(Meta_data field) {
            // Ignores the requested field and always returns the document's "Name".
            return  Trade_data_model.this.getDomainData().get(this.getIndex()).get("Name");
        }
        
        @Override
        public Object getDomainObject() {
            return super.getDomainObject() != null ? super.getDomainObject() : getData();
        }
        
    }
    
}
