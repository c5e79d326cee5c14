package ima.controller;

import fad.app.impl.Application;
import fad.util.Assert;
import fad.util.SystemUtil;
import fad.xml.dom.Node;
import fad.xml.dom.Stylesheet;
import fad.xml.dom.XSL_transformer;

import fusion.lang.Strings;

import ima.fixtures.IMA_fixtures;
import ima.license.IMA_license;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.Function;

import managed_data.Abstract_document;
import managed_data.ManagedRelationDescription;
import managed_data.Managed_configuration;
import managed_data.Managed_context;
import managed_data.Managed_document;
import managed_data.Managed_document_id;
import managed_data.Managed_exception;
import managed_data.Managed_stylesheet;
import managed_data.Managed_transformation_chain;
import managed_data.Managed_ui_document;
import managed_data.Transformation_chain_element;
import managed_data.Transformation_scope;
import managed_data.Xsl_transformation_chain_element;

import net.evvemex.ima.Webservice_msg_handler;
import net.evvemex.ima.messaging.EVB_provider;
import net.evvemex.xml.xslt.resolve.IMA_xsl_uri_resolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.tree.tiny.TinyBuilder;

import ixrerix.XML_element;
import ixrerix.XML_node;
import ixrerix.Xml;
import ixrerix.XmlDocument;
import ixrerix.saxon.Tiny_document;
import ixrerix.saxon.Tiny_element;

public abstract class Insurance_base extends IMA_managed_document implements Broker_supplier
        , Related_person_supplier, Customer_supplier, EVB_provider {
    /**
     * Keyed by the document that owns a running web-service exchange; when the product step
     * decides to recalculate, the handler stored for that document is cancelled.
     */
    final public static Map<Managed_document, Webservice_msg_handler> ws_handler_by_session = Collections
            .synchronizedMap(new HashMap<Managed_document, Webservice_msg_handler>());

    /**
     * Set when a stylesheet named generate.products finishes and cleared whenever
     * gen_products_xsl_enabled is evaluated; while true, cached ratings are not reused by the
     * product step.
     */
    boolean generateProductshasRun = false;
    boolean validatehasRun = false;
    /**
     * String form of createQuestionHash's int result; null forces the product step to recompute it
     * or read it from the sealed document.
     */
    public String question_hash = null;
    /**
     * String form of createRiskHash's int result, passed to every stylesheet as riskHash once set.
     */
    public String risk_hash = null;
    /**
     * Makes action_xsl_enabled return true when no driver action applies; reset after the action
     * stylesheet has run.
     */
    private boolean handle_action = false;

    /**
     * Set when the product step decides to recalculate.
     */
    public boolean invalidate_price_retrieval = false;


    /**
     * Supplier taken from the system property or the application configuration, resolved lazily.
     */
    static String supplier = null;

    /**
     * Resolution order: the system property wins, then the supplier property of the insurancebase
     * extension in the application configuration; anything missing yields an empty string.
     */
    static void emplace_supplier() {

        {
            final String prop = System.getProperty("ima.insurancebase.supplier", null);
            if (prop != null) {
                supplier = prop;
                return;
            }
        }

        Node extension_node = Application.getInstance().getConfig().queryNode("application/extension[@id = 'insurancebase']");
        if (extension_node != null) {
            Node supplier_property_node = extension_node.queryNode("property[@name='supplier']");
            if (supplier_property_node != null) {
                supplier = supplier_property_node.getValue();
            } else {
                // Caching an empty string rather than leaving null stops getSupplier from querying
                // the configuration again.
                supplier = "";
            }
        } else {
            supplier = "";
        }
    }

    /**
     * Resolves on first call only; later calls return the cached value, including an empty one.
     */
    public static String getSupplier() {
        if (supplier == null) {
            emplace_supplier();
        }
        return supplier;
    }


    /**
     * Decides whether the action stylesheet runs; adds the driver actions when no driver asset exists yet.
     */
    @SuppressWarnings({ "unchecked", "Duplicates" })
    protected boolean action_xsl_enabled(Transformation_scope transformation_scope) {
        XmlDocument xml_document = transformation_scope.document;
        boolean e = xml_document.xpath_bool("exists(/*/Assets/*/*[@relation='Fahrer'])");
        String fahren = xml_document.xpath_text("/*/Contract/Parameter[@key='Fahrerkreis']");

        // The action parameter may arrive as a list or as one string; a single value, even null,
        // is wrapped in a new list and stored back, so the chain element always finds a list.
        List<String> action_list = new ArrayList<>();
        Object action_cnt = transformation_scope.parameters.get("action");
        if (action_cnt instanceof List) {
            action_list = (List<String>) action_cnt;
        } else {
            action_list.add((String) action_cnt);
            transformation_scope.parameters.put("action", action_list);
        }


        // Without a driver asset, a driver circle of partner adds add_Fahrer_Ehe and festgelegt
        // adds add_Fahrer; either forces the action stage to run even if handle_action was not
        // called.
        if (!e && fahren.equals("partner")) {
            action_list.add("add_Fahrer_Ehe");
            return true;
        } else if (!e && fahren.equals("festgelegt")) {
            action_list.add("add_Fahrer");
            return true;
        }

        return handle_action;
    }

    public void handle_action() {
        handle_action = true;
    }

    /**
     * This is present only if exactly one Sparte relation exists; several give empty. Without one,
     * the class that a document of the web forms names in Class (as do_calc reads it) is taken.
     */
    public Optional<Insurance_type> insurance_type() {
        if (get("Sparte") instanceof List) {
            List<Insurance_type> nodes = (List<Insurance_type>) get("Sparte");
            if (nodes.size() == 1)
                return Optional.of(nodes.get(0));
            if (nodes.size() > 1)
                return Optional.empty();
        }
        String class_id = Strings.nullToEmpty(xpath_val("/*/Class"));
        try {
            return class_id.isEmpty() ? Optional.empty() : Optional.of((Insurance_type) Managed_context.getDefaultContext().load(class_id));
        } catch (Managed_exception e) {
            Assert.debug(e);
            return Optional.empty();
        }
    }

    @Override
    public Optional<Customer> customer() {
        Optional<Customer> related_person = related_person();
        return related_person.isPresent() ? Optional.of(related_person.get()) : Optional.empty();
    }

    @Override
    public Optional<Customer> related_person() {
        // Only consulted when the store is enabled; the first element of the Kunde list that is a
        // Customer is returned, so non-customer relations ahead of it are skipped.
        if (configuration().isStoreEnabled() &&
            get("Kunde") instanceof List) {
            Iterator<Managed_document> nodes_it = ((List<Managed_document>) get("Kunde")).iterator();
            if (!nodes_it.hasNext()) {
                return Optional.empty();
            }
            while (nodes_it.hasNext()) {
                Managed_document doc = nodes_it.next();
                if (doc instanceof Customer)
                    return Optional.ofNullable((Customer) doc);
            }
            return nodes_it.hasNext() ? Optional.ofNullable((Customer) nodes_it.next()) : Optional.empty();
        }

        return Optional.empty();
    }

    protected boolean is_sparte() {
        // Types sparte and comparison both count; do_calc then also requires a Template for them.
        String type = Strings.nullToEmpty(this.get("Typ"));
        return type.equals("sparte") || type.equals("comparison");
    }

    public boolean has_sparte() {
        List<Insurance_type> insurance_list = getRelational("Sparte");
        return insurance_list != null && insurance_list.size() > 0;
    }

    protected boolean is_antrag() {
        return Strings.nullToEmpty(this.get("Status")).equals("antrag");
    }

    protected boolean is_aenderungsantrag() {
        return is_antrag() && Strings.nullToEmpty(this.get("Antragsart")).equals("aenderung");
    }

    public boolean is_vertrag() {
        return Strings.nullToEmpty(get("Status")).equals("vertrag");
    }

    /**
     * A contract is never reported as closed; otherwise the document is closed once it has a
     * non-empty seal.
     */
    public boolean is_closed() {
        String seal = Strings.nullToEmpty(get("Seal"));
        if (this.is_rich()) {
            seal = Strings.nullToEmpty(xpath_val("/*/Seal"));
        }
        return !is_vertrag() && !seal.isEmpty();
    }


    @Override
    public Optional<XML_node> set_value(String path, String value) {
        // A null value is stored as an empty string.
        Optional<XML_node> xmlNode = super.set_value(path, value == null ? "" : value);
        if (!xmlNode.isPresent()) {
            return xmlNode;
        }

        // Setting a Job element may mark the job list as changed, which enables the
        // process_jobChanged stage.
        if ("Job".equals(xmlNode.get().getLocalName())) {
            return Optional.of(on_change_job(xmlNode.get()));
        }
        return xmlNode;
    }


    protected boolean hasRiskHashChanged(XmlDocument document) {
        // True when the stored @risk attribute differs from the current field or no rating
        // products exist; a null risk_hash is compared as the literal text null, so it never
        // matches a stored number.
        return document.xpath_bool("string(/*/Temp/Hash/@risk) != '" + risk_hash + "' or not(/*/Temp/Rating/Product)");
    }

    /*
     * Generates a hash value of the risk
     */
    //======================================================================================
    //============= This hashing algorithm will prohibit the price recalculation ===========
    //======================================================================================
    public final int createRiskHash() {
        // Resetting this flag lets hash_helper log the first differing section of this run in
        // debug mode.
        foundDifferenceInHash = false;
        StringBuffer sb = new StringBuffer();

        // Each section is prefixed by a tag, so equal texts in different sections still change the
        // hash; for example a Class text KFZ appends #CL:KFZ| and an empty Class appends just
        // #CL:.
        hash_helper("CL", "/*/Class", sb, r_last_root);
        hash_helper("TP", "/*/Template", sb, r_last_root);
        hash_helper("RI", "/*/Risks/Risk", sb, r_last_root);
        hash_helper("RE", "/*/References/Reference/@id", sb, r_last_root);

        //Takes all selected assets
        hash_helper("A1", "/*/Assets/Group/Selection[.!='']", sb, r_last_root);
        hash_helper("A2", "/*/Assets/Group/Asset[Selected='yes']/@id", sb, r_last_root);

        //Takes all parameters
        hash_helper("CP", "/*/Contract/Parameter", sb, r_last_root);

        //Takes all fixtures
        if (ima_fixtures().get().hash().isPresent()) {
            // ima_fixtures() is expected to be present here; its own hash, when it has one, is
            // appended so fixture changes alter the risk hash.
            sb.append(ima_fixtures().get().hash().get());
        }

        if (SystemUtil.isDebugMode()) {
            // Kept in debug mode so the next run can log which section changed against this
            // result.
            r_last_root = transformation_chain().getCurrentTransformationResult();
        }

        // Only the String hashCode is kept, so two different risk texts can produce the same
        // value.
        return sb.toString().hashCode();
    }

    /**
     * Covers everything that affects prices apart from the risk selection: answers, asset
     * parameters, discounts, packages, jobs, bank data, status and more; a change here makes
     * cached ratings unusable in the product step.
     */
    public final int createQuestionHash() {
        foundDifferenceInHash = false;
        StringBuffer sb = new StringBuffer();
        Object test = null;

        IMA_license imaLicense = IMA_license.ima_license();
        // License validity is hashed as L:true or L:false, so a license change alone invalidates
        // cached ratings.
        sb.append("L:").append(imaLicense != null && imaLicense.is_valid());

        hash_helper("VM", "/*/Vermittlung", sb, q_last_root);
        //Takes all assets and assetgroups
        hash_helper("ACH", "/*/Assets/Group/Asset[not(@enabled = 'false')]/@assetgroup", sb, q_last_root);

        //Takes all parameters of assets
        hash_helper("AH", "/*/Assets/Group/Asset[not(@enabled = 'false')]/Parameter[not(@i) or @i='true'][.!='']", sb, q_last_root);
        hash_helper("DS", "/*/Assets/Group/Asset[not(@enabled = 'false')]/Discounts/Discount/Rabatt", sb, q_last_root);
        hash_helper("GS", "/*/Geoscoring/Asset[not(@enabled = 'false')]/Scoring/@g", sb, q_last_root);
        hash_helper("AHS", "/*/Assets/Group/Asset[not(@enabled = 'false')]/Stage", sb, q_last_root);

        hash_helper("A", "/*/Antragsart", sb, q_last_root);
        hash_helper("T", "/*/Typ", sb, q_last_root);

        //Takes all answers
        hash_helper("QA", "/*/Questions/Question/Answer", sb, q_last_root);

        hash_helper("PKV", "/*/Packages/Package/Value", sb, q_last_root);
        hash_helper("PKA", "/*/Packages/Package/All", sb, q_last_root);

        //Takes all contributions
        hash_helper("QC", "/*/Questions/Question/Contribution", sb, q_last_root);

        //Takes all valuates
        hash_helper("QV", "/*/Questions/Question/Valuate", sb, q_last_root);

        hash_helper("QS", "/*/Questions/Question/SDA/*", sb, q_last_root);
        hash_helper("QO", "/*/Questions-Order/Question[@type!='table']/Answer", sb, q_last_root);
        hash_helper("QT", "/*/Questions-Order/Question[@type='table']/Answer/Row/Value", sb, q_last_root);
        hash_helper("K", "/Contract/*[self::Kontoinhaber]", sb, q_last_root);
        hash_helper("G", "/*/Geoscoring/Asset/@hash", sb, q_last_root);

        hash_helper("D", "/Contract/Temp/Damages/Damage/*", sb, q_last_root);

        // Existing contracts of the customer are hashed for every subtype except Note.
        if (!(this instanceof Note)) {
            hash_helper("CC", "/*/Temp/Contracts/Contract[Status='vertrag']/*", sb, q_last_root);
        }
        //VSNR for change applications
        if (is_aenderungsantrag()) {
            hash_helper("VSNR", "/*/VSNR", sb, q_last_root);
        }
        hash_helper("TK", "/*/Temp/Kunde", sb, q_last_root);

        hash_helper("S", "/*/Status", sb, q_last_root);
        hash_helper("BA", "/*/bankAccount/*[not(self::IBANInfo)]", sb, q_last_root);
        hash_helper("JO", "/*/Jobs/Job", sb, q_last_root);
        hash_helper("BE", "/*/Bemerkungen", sb, q_last_root);
        hash_helper("SU", "/*/Supplements/Question/Answer", sb, q_last_root);

        return sb.toString().hashCode();
    }


    private boolean foundDifferenceInHash = false;

    /**
     * Appends #tag: and then the text of each non-empty node the xpath selects from the chain's
     * current transformation result, each followed by |; the document passed to the caller is not
     * read here.
     */
    private final void hash_helper(String hashCode, String xpath, StringBuffer sb, XML_element last_root) {
        sb.append("#").append(hashCode).append(":");
        XML_element transformationResult = transformation_chain().getCurrentTransformationResult();
        for (XML_node node : transformationResult.xpath(xpath)) {
            if (!node.text().isEmpty()) {
                sb.append(node.text()).append("|");
            }
        }

        // Debug only: rebuilds the same text for the current and the last saved result and logs
        // the xpath and both texts for the first section that differs.
        if (SystemUtil.isDebugMode() && !foundDifferenceInHash && last_root != null) {
            String current_text = "";
            for (XML_node node : transformationResult.xpath(xpath)) {
                if (node.text().length() > 0)
                    current_text = current_text + node.text() + "|";
            }
            String last_text = "";
            for (XML_node node : last_root.xpath(xpath)) {
                if (node.text().length() > 0)
                    last_text = last_text + node.text() + "|";
            }
            if (!current_text.equals(last_text)) {
                SystemUtil.logger.info("HASH DIFFERENCE IN XPATH: " + xpath);
                SystemUtil.logger.info("HASH Before: " + last_text);
                SystemUtil.logger.info("HASH After: " + current_text);
                foundDifferenceInHash = true;
            }
        }
    }

    private boolean useDB() {


        // The Database element must equal false to turn the database off; when it is absent the
        // comparison yields an empty sequence, which counts as false, so the database is used.
        return !this.xpath_bool("/*/Database eq 'false'");
    }

    /**
     * Last transformation results used for debug comparisons of the risk and question hashes
     * respectively.
     */
    private XML_element r_last_root;
    private XML_element q_last_root;

    @Override
    public Managed_ui_document create_ui_document(Managed_ui_document parent,
                                                  String id,
                                                  Map<Object, Object> transformation_params) throws Managed_exception {
        // UI documents of this class are note UI documents bound to this model and its history
        // manager, with the transformation parameters copied in.
        Note_ui_document doc = new Note_ui_document(id, parent, this, ima_history_mgr());
        doc.putParameters(transformation_params);
        return doc;
    }

    @Override
    protected boolean on_pre_transform(Managed_transformation_chain transformation_chain
            , Abstract_document abstract_document
            , Map<Object, Object> transformation_params, boolean is_gateway) {
        Optional<Customer> related_person_opt = related_person();
        // For offers and applications with a related person, the person's relation names allowed
        // by the person configuration are passed to the stylesheets as relationship_names; a
        // Person also contributes scoring_id.
        if (related_person_opt.isPresent() && !is_vertrag()) {
            Collection<String> relation_ids_in_template = new ArrayList<>();
            Collection<ManagedRelationDescription> relation_infos = related_person_opt.get().configuration().getRelationInfos();
            for (ManagedRelationDescription relation_desc : relation_infos) {
                if (relation_desc.configAllowed("evvemex/ima/person/1.2/config.xml")) {
                    relation_ids_in_template.add(relation_desc.getName());
                }
            }
            transformation_params.put("relationship_names", relation_ids_in_template);
            if (related_person_opt.get() instanceof Person) {
                transformation_params.put("scoring_id", ((Person) related_person_opt.get()).scoring_id());
            }
        }

        // The supplier default parameter is set only if the abstract document has none yet, so an
        // existing value is kept.
        if (!abstract_document.default_parameters().containsKey("insurancebase.supplier")) {
            abstract_document.put_default_parameter("insurancebase.supplier", getSupplier());
        }


        super.on_pre_transform(transformation_chain, abstract_document, transformation_params, is_gateway);

        // Always returns true after delegating, whatever the super hook returns.
        return true;
    }

    /**
     * Called before each stylesheet; riskHash is passed to all of them once known, while check and
     * calculate get stage-specific handling.
     */
    private final void emplace_xsl_params(Managed_stylesheet xslt, Map<Object, Object> opt_params) {
        String xslt_name = galteza.text.Strings.nullToEmpty(xslt.name());

        if (risk_hash != null) {
            opt_params.put("riskHash", risk_hash);
        }

        switch (xslt_name) {
            case "check": {
                // Clearing the question hash before check makes the product step recompute it from
                // the checked data.
                question_hash = null;
                break;
            }
            case "calculate": {
                List<Object> products = new ArrayList<>();
                // calculation_results() evaluates each stored supplier, which in synchronous mode
                // runs the product transformations at this point; null results from failed
                // transformations are skipped, and the remaining roots go in as Saxon tiny-tree
                // nodes.
                for (XmlDocument product_document : calculation_results().values()) {

                    if (product_document == null)
                        continue;

                    products.add(((Tiny_element)product_document.getRootElement()).underlying_impl());
                }

                opt_params.put("product_results", products);
                opt_params.put("questionHash", question_hash);
                break;
            }
        }
        ;
    }

    @Override
    protected void on_pre_transform(XmlDocument document, Managed_stylesheet xslt, Map<Object, Object> opt_params) {
        emplace_xsl_params(xslt, opt_params);
        super.on_pre_transform(document, xslt, opt_params);
    }

    @Override
    protected void on_post_transform(Managed_transformation_chain transformation_chain
            , Abstract_document abstract_document
            , Map<Object, Object> transformation_params) {
        super.on_post_transform(transformation_chain, abstract_document, transformation_params);
        if (abstract_document instanceof Managed_document) {

            boolean fahrerExist = abstract_document.xpath_bool("exists(/*/Assets/*/Asset[@relation='Fahrer'])");
            if (!fahrerExist) {
            }
        }
    }


    @Override
    protected void on_post_transform(XmlDocument document, Managed_stylesheet xslt) {
        // Once the action stylesheet has run, the forced flag and the stored action property are
        // cleared, so the stage does not repeat on the next run without a new request.
        if (xslt.name() != null && xslt.name().equals("action")) {
            handle_action = false;
            removeProperty("action");
        }
        if (xslt.name() != null) {
            switch (xslt.name()) {
                case "validate": {
                    validatehasRun = true;
                }
                case "generate.products": {
                    generateProductshasRun = true;
                    // Refreshing the risk hash after product generation and after check keeps it
                    // in line with the data the following stages see.
                    risk_hash = String.valueOf(createRiskHash());
                    break;
                }
                case "check": {
                    risk_hash = String.valueOf(createRiskHash());
                    break;
                }
                case "calculate": {
                    product_id_to_calc_result.clear();
                    question_hash = String.valueOf(createQuestionHash());
                    XML_element hashNode = document.xpath_elem("/*/Temp/Hash");
                    if (hashNode != null) {
                        hashNode.attr_val("question", question_hash);
                        hashNode.attr_val("risk", risk_hash);
                    }

                    if (SystemUtil.isDebugMode()) {
                        q_last_root = transformation_chain().getCurrentTransformationResult();
                    }

                    // Job changes count as processed once calculate has run.
                    changedJobList = false;
                }
            }
        }

        // Calculation results live only from the product step until the next stylesheet finishes,
        // so stale results never reach a later calculate.
        product_id_to_calc_result.clear();
    }


    protected boolean gen_risk_hash_enabled(Transformation_scope transformation_scope) {
        return true;
    }

    protected boolean process_job_enabled(Transformation_scope transformation_scope) {
        return changedJobList && is_antrag() && is_sparte();
    }

    protected boolean gen_frombase_xsl_enabled(Transformation_scope transformation_scope) {
        return true
                &&
                transformation_scope.document.xpath_elem("/*/Base") != null;
    }

    /**
     * Sealed offers and applications skip product generation entirely; otherwise the risk hash is
     * recomputed first, then compared with the stored one, so a changed risk, a non-empty
     * use-template parameter or force_generate_products set to true regenerates products.
     */
    protected boolean gen_products_xsl_enabled(Transformation_scope transformation_scope) {
        if (is_vertrag()
            || transformation_scope.document.xpath_text("/*/Seal").isEmpty()) {
            risk_hash = String.valueOf(createRiskHash());
            generateProductshasRun = false;
            boolean use_template = !Strings.isEmpty((String)transformation_scope.parameters.get("use-template"));
            boolean force_generate = "true".equals(Strings.nullToEmpty((String) transformation_scope.parameters.get("force_generate_products")));

            return hasRiskHashChanged(transformation_scope.document) // return true if the hash and hash in document is not same (check if now product selection changed)
                    || use_template
                    || force_generate;
        }
        return false;
    }

    /**
     * Contracts never run the filter, product calculation or calculate stages.
     */
    protected boolean calculate_xsl_enabled() {
        if (is_vertrag()) {
            return false;
        }
        return true;
    }


    protected Managed_transformation_chain create_default_transformation_chain(
            final Managed_transformation_chain transformation_chain) {
        // ACTIONS

        final Managed_configuration configuration = configuration();
        Managed_stylesheet action = configuration.getTemplate("action");
        if (action != null) {
            // The action element runs its stylesheet once per non-empty list entry, each time with
            // that single entry as the action parameter; for example a request of save plus an
            // added add_Fahrer runs it twice, leaving action set to add_Fahrer.
            transformation_chain.add(
                    new Xsl_transformation_chain_element(action
                            , transformation_scope -> action_xsl_enabled(transformation_scope)
                    )
                    {
                        @Override
                        protected Transformation_scope transform(Transformation_scope transformation_scope) {
                            Transformation_scope updated_scope = transformation_scope;
                            List<String> action_list = (List<String>)transformation_scope.parameters.get("action");
                            if (action_list != null) {
                                for (String entry : action_list) {
                                    if (entry == null || entry.isEmpty()) continue;
                                    updated_scope.parameters.put("action", entry);
                                    updated_scope = super.transform(updated_scope);
                                }
                            } else if (!Strings.isEmpty((String)transformation_scope.parameters.get("action"))) {
                                updated_scope = super.transform(updated_scope);
                            }
                            return updated_scope;
                        }
                    }
            );
        }

        // VALIDATE
        final Managed_stylesheet validateStylesheet = configuration.getTemplate("validate");
        if (validateStylesheet != null) {
            // Validation is enabled only while validatehasRun is false on this instance.
            transformation_chain.add(
                    new Xsl_transformation_chain_element(validateStylesheet, transformation_scope ->
                            !validatehasRun));
        }

        // Process changed Jobs
        final Managed_stylesheet jobStylesheet = configuration.getTemplate("process_jobChanged");
        if (jobStylesheet != null) {
            transformation_chain.add(
                    new Xsl_transformation_chain_element(jobStylesheet, transformation_scope ->
                            process_job_enabled(transformation_scope)));
        }


        final Managed_stylesheet basestylesheet = configuration.getTemplate("generate_frombase");
        if (basestylesheet != null) {
            transformation_chain.add(
                    new Xsl_transformation_chain_element(basestylesheet, transformation_scope ->
                            gen_frombase_xsl_enabled(transformation_scope)));
        }
        final Managed_stylesheet generateProducts = configuration.getTemplate("generate_products");
        if (generateProducts != null) {
            transformation_chain.add(
                    new Xsl_transformation_chain_element(generateProducts, transformation_scope ->
                            gen_products_xsl_enabled(transformation_scope)));
        }


        Managed_stylesheet filterNodes = configuration.getTemplate("filter_nodes");
        Managed_stylesheet calculate = configuration.getTemplate("calculate");

        Managed_stylesheet checkStylesheet = configuration.getTemplate("check");

        // Check is added with no enable function, and its result type depends on whether the
        // calculation stages will run.
        transformation_chain.add(
                new Xsl_transformation_chain_element(checkStylesheet) {

                    @Override
                    public Xml.DocumentType document_result_type() {
                        // A tiny tree is produced when calculate is configured and enabled,
                        // otherwise a JAXP tree.
                        return (calculate != null && Insurance_base.this.calculate_xsl_enabled())
                                ? Xml.DocumentType.TINY_TREE
                                : Xml.DocumentType.JAXP_TREE;
                    }
                }
        );

        // PRODUCTS
        if (calculate != null) {
            if (filterNodes != null) {
                transformation_chain.add(
                        new Xsl_transformation_chain_element(filterNodes, transformation_scope ->
                                calculate_xsl_enabled()));
            }

            // The product step runs between filter_nodes and calculate so that calculate's
            // pre-transform hook can read the per-product results it stores.
            transformation_chain.add(
                    new Product_calculation_xsl_chain_element(transformation_scope -> calculate_xsl_enabled()));
            transformation_chain.add(new Xsl_transformation_chain_element(calculate
                    , transformation_scope -> calculate_xsl_enabled()));
        }

        return transformation_chain;
    }

    @Override
    protected Managed_transformation_chain create_default_transformation_chain() {
        // Builds the default chain on a fresh chain bound to this document; subclasses can extend
        // a given chain through the overload.
        return create_default_transformation_chain(new Managed_transformation_chain(this));
    }

    public boolean changedJobList = false;

    private XML_node on_change_job(XML_node job) {
        List<XML_node> jobs = xpath("/*/Jobs");
        for (XML_node jobs_node : jobs) {
            if (jobs_node.isSame(job.parent())) {
                putParameter("changedJobList", ((XML_element) job).attr_val("list"));
                changedJobList = true;
                break;
            }
        }
        return job;
    }


    /**
     * With this false, calculations run synchronously and lazily when a result supplier is called,
     * rather than on the executor.
     */
    private static final boolean ASYNC_CALCULATIONS = false;

    /**
     * Maps each product id to a supplier of its result document; filled by spawn_calculations and
     * cleared after every stylesheet.
     */
    private final Map<Managed_document_id, java.util.function.Supplier<XmlDocument>> product_id_to_calc_result
            = new HashMap<>();

    /**
     * Invokes the calculations of the products.
     */
    protected void spawn_calculations(XmlDocument document) throws Managed_exception, IOException, URISyntaxException {
        int job_number = 1;
        List<XML_node> product_selection = document.xpath("/*/Temp/Rating/Product");

        // Used to skip duplicate product ids, so each product is calculated once even if it is
        // rated several times.
        Set<String> ids = new HashSet<String>() {
        };

        for (XML_node product_node : product_selection) {
            String product_id = ((XML_element) product_node).attr_val("id");
            if (ids.contains(product_id)) continue;
            else ids.add(product_id);

            Managed_document_id id = Managed_document_id.get(product_id);
            Product product = (Product) Managed_document.load(id);
            try {
                // Products that are invalid or have no calculation keep this supplier, which
                // yields an empty Results tiny-tree document.
                java.util.function.Supplier<XmlDocument> result_fetcher =
                        () -> Xml.create("Results", Xml.DocumentType.TINY_TREE);

                if (product.is_valid() && product.calculation_defined()) {
                    Optional<Stylesheet> product_calculate_stylesheet_opt = product.product_calculate_xsl(ima_fixtures().get());
                    if (!product_calculate_stylesheet_opt.isPresent()) {
                        // A valid product without a calculate stylesheet aborts the whole spawn;
                        // the catch below rethrows with the product id in the message.
                        throw new IOException();
                    }

                    if (ASYNC_CALCULATIONS) {
                        result_fetcher = allocate_future(id, XSL_transformer.create(product_calculate_stylesheet_opt.get()));
                    } else {
                        result_fetcher = execute_calculation(id, XSL_transformer.create(product_calculate_stylesheet_opt.get()));
                    }
                }
                // A product id already present is replaced, so only the latest supplier per
                // product is kept.
                product_id_to_calc_result.put(id, result_fetcher);

                job_number++;
            } catch (IOException ioe) {
                throw new IOException(String.format("i/o exception loading calculation for product %s", id));
            }
        }

    }

    public Map<Managed_document_id, java.util.function.Supplier<XmlDocument>> calculation_futures() {
        return product_id_to_calc_result;
    }

    /**
     * Each call invokes every supplier again, so in synchronous mode each call reruns the product
     * transformations; a failed one contributes a null value.
     */
    public Map<Managed_document_id, XmlDocument> calculation_results() {
        Map<Managed_document_id, XmlDocument> result = new HashMap<>(product_id_to_calc_result.size());
        for (Managed_document_id product_id : product_id_to_calc_result.keySet()) {
            result.put(product_id, product_id_to_calc_result.get(product_id).get());
        }
        return result;
    }


    private java.util.function.Supplier<XmlDocument> execute_calculation(Managed_document_id product_id
            , XSL_transformer product_xsl) {
        // The returned supplier runs the callable on each get and wraps any exception in a
        // RuntimeException.
        final Callable<XmlDocument> callable = calculation_callable(product_id, product_xsl);
        return () -> {
            try {
                return callable.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };
    }

    @Override
    protected ExecutorService executor_service() {
        return Application.global_execution_service();
    }

    /**
     * Loads the product, turns it into a rich document and transforms its XML with the product
     * stylesheet into a Saxon tiny tree; the URI resolver is built with this insurance document.
     */
    private Callable<XmlDocument> calculation_callable(Managed_document_id product_id, XSL_transformer product_xsl) {
        return () -> {
            try {

                Managed_document product_document = Managed_context.getDefaultContext()
                        .load(product_id)
                        .turn_into(Managed_document.StateType.RICH);

                TinyBuilder builder = (TinyBuilder) XSL_transformer.getSaxonAccessor().createTinyBuilder();
                product_xsl.setURIResolver(new IMA_xsl_uri_resolver(this));
                product_xsl.transform(product_document.xml_root_element().owner_document(), builder);

                NodeInfo result_node = builder.getCurrentRoot();

                return new Tiny_document(result_node);
            } catch (Throwable t) {
                Assert.debug("transformation failed: %s", product_xsl.getStylesheet());
                Assert.debug(t);
                return null;
            }

        };
    }

    /**
     * Submits the calculation to the executor at once; the supplier blocks until it completes and
     * wraps interruption or execution failures in a RuntimeException.
     */
    private java.util.function.Supplier<XmlDocument> allocate_future(Managed_document_id product_id, XSL_transformer product_xsl) {
        Callable<XmlDocument> callable = calculation_callable(product_id, product_xsl);
        Future<XmlDocument> future = executor_service().submit(callable);
        return () -> {
            try {
                return future.get();
            } catch (InterruptedException | ExecutionException ex) {
                throw new RuntimeException(ex);
            }
        };
    }

    @Override
    public Optional<Broker> broker() {
        // The first Vermittler relation wins; otherwise the broker is taken from a related person
        // that is a Contact_base, else empty.
        List<?> brokers = getRelational("Vermittler");
        if (brokers != null && brokers.size() > 0) {
            return Optional.ofNullable((Broker) brokers.iterator().next());
        }
        Optional<Customer> related_person_opt = related_person();
        if (related_person_opt.isPresent() && related_person_opt.get() instanceof Contact_base) {
            return ((Contact_base) related_person_opt.get()).broker();
        }
        return Optional.empty();
    }

    protected class Product_calculation_xsl_chain_element extends Transformation_chain_element {

        public Product_calculation_xsl_chain_element(Function<Transformation_scope, Boolean> is_enabled) {
            super(is_enabled);
        }

        /**
         * Evaluating this has side effects: it sets the docalc parameter, may set question_hash
         * and, on recalculation, flags price retrieval as invalid and cancels a pending
         * web-service handler.
         */
        @Override
        public boolean isEnabled(Transformation_scope transformation_scope) {

            boolean do_calc = Insurance_base.this.do_calc(transformation_scope);
            SystemUtil.logger.info("Note docalc: " + do_calc);
            transformation_scope.parameters.put("docalc", String.valueOf(do_calc));

            Insurance_base document = (Insurance_base) transformation_scope.managed_document.model_document();
            XML_node data_document = transformation_scope.document;

            // A missing question hash is computed from the current data for unsealed documents;
            // sealed ones reuse the hash stored at /Contract/Temp/Hash/@question.
            if (question_hash == null) {

                if (data_document.xpath_text("/*/Seal").isEmpty()) {
                    question_hash = String.valueOf(createQuestionHash());
                } else {
                    question_hash = data_document.xpath_text("/Contract/Temp/Hash/@question");
                }
            }

            // Cached ratings are reused for contracts, or when products were not regenerated,
            // results exist, the stored question hash matches and no product is marked origin
            // recalc; for example an unsealed offer with stored hash 123 and computed 123 is not
            // recalculated.
            boolean rating_from_cache = is_vertrag() || (generateProductshasRun == false
                    && !data_document.xpath("/*/Temp/Rating/Product/Result").isEmpty()
                    && data_document.xpath_text("/*/Temp/Hash/@question").equals(question_hash)
                    && data_document.xpath("/*/Temp/Rating/Product[@origin='recalc']").isEmpty()
            );

            SystemUtil.logger.info("Question_hash not changed:" + data_document.xpath_text("/*/Temp/Hash/@question").equals(question_hash));
            SystemUtil.logger.info("Note rating_from_cache: " + (rating_from_cache));

            // Recalculation needs both a complete document and an unusable cache.
            boolean recalc = do_calc && !rating_from_cache;
            
            if (recalc) {
                document.invalidate_price_retrieval = true;
                // Any web-service exchange still running for this document is cancelled so old
                // prices are not applied; cancel failures are only logged.
                Webservice_msg_handler handler = ws_handler_by_session.get(document);
                if (handler != null) {
                    try {
                        handler.cancel();
                    } catch (IOException ex) {
                        Assert.debug(ex);
                    }
                }
            }


            return recalc;

        }

        @Override
        protected Transformation_scope transform(Transformation_scope transformation_scope) {
            try {
                // Checked exceptions from spawning are wrapped so they leave the chain as a
                // RuntimeException.
                Insurance_base.this.spawn_calculations(transformation_scope.document);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
            return transformation_scope;
        }
    }

    /**
     * Contracts and sealed documents are never calculated; the remaining checks read the
     * transformed data, not the stored properties.
     */
    protected boolean do_calc(Transformation_scope transformation_scope) {
        XmlDocument data_document = transformation_scope.document;
        
        if(is_vertrag()) return false;
        if(!data_document.xpath_text("/*/Seal").isEmpty())
            return false;

        boolean has_sparte = !data_document.xpath_text("/*/Class").isEmpty();
        // A customer is not needed when the database is switched off.
        boolean has_customer = customer().isPresent() || !useDB();
        boolean has_products = !data_document.xpath("/*/Temp/Rating/Product").isEmpty();
        boolean has_assets = !data_document.xpath("/*/Assets/Group/Asset").isEmpty();
        boolean complete_risk_selection = data_document.xpath("/*/Risks/Risk[@complete='false']").isEmpty();
        
        // Applications need class, customer, products, assets and no incomplete risk, but skip the
        // template and asset completeness checks below.
        if (is_antrag()) {
            return has_sparte && has_customer && has_products && has_assets
                    && complete_risk_selection;
        }

        // Offers need no customer; a template is required only for types sparte and comparison.
        boolean has_insurance_type = !is_sparte() || !data_document.xpath_text("/*/Template").isEmpty();
        boolean complete_assets = data_document.xpath("/*/Assets/Group/Asset[not(@enabled='false')][@complete='false']").isEmpty();
        
        // Single-choice groups must have no incomplete Selection, and among multiple-choice groups
        // either some asset is selected or none has an incomplete Selected; for example one
        // multiple group with no selected asset and an incomplete Selected blocks calculation.
        boolean correct_selection = data_document.xpath("/*/Assets/Group[@multiple!='yes'][Selection[@complete='false']]").isEmpty()
            && (
                !data_document.xpath("/*/Assets/Group[@multiple='yes'][Asset[Selected='yes']]").isEmpty()
                || data_document.xpath("/*/Assets/Group[@multiple='yes'][Asset[Selected[@complete='false']]]").isEmpty()
            );
        return has_insurance_type && has_sparte && has_products && has_assets && complete_assets 
                && correct_selection && complete_risk_selection;
    }

    @Override
    public CharSequence getEvb() {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
