/*
 * Names the Document and Broker entity configurations that create_entities reports to
 * IMA_transform_constraint, building a new set on each call.
 */
package ima.controller;

import fusion.lang.Assert;

import java.util.HashSet;
import java.util.Set;

import managed_data.Managed_configuration;

/**
 * Transformiere bei Änderungen an Entitäten vom Typ Document oder Broker.
 */
public class Customize_transform_constraint<E extends IMA_managed_document>
        extends IMA_transform_constraint<E>
{
    Customize_transform_constraint(E document) {
        super(document);
    }

    @Override 
    protected Set<Managed_configuration> create_entities() {

        Set<Managed_configuration> entities = new HashSet<>();

        // checkNotNull guards against forName returning null for either name.
        entities.add(Assert.checkNotNull(Managed_configuration.forName("Document")));
        entities.add(Assert.checkNotNull(Managed_configuration.forName("Broker")));

        return entities;
    }
    
}
