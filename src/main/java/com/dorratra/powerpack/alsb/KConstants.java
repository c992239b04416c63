/*
 * Shared string and character constants: kinds of element, brace-wrapped placeholder tokens,
 * fallback names for values that cannot be found, map keys with a package-name prefix, method
 * names for reflection, SOAP header fragments for a correlation ID, and metric names. Any class
 * that implements this interface, such as ALSBMethods, sees them without qualification. Every
 * field is implicitly public static final with a constant value, so the literal is inlined into
 * each class that uses it, and changing a value means recompiling those classes.
 */
package com.dorratra.powerpack.alsb;

public interface KConstants {

	/**
	 * One short name for each kind of element: proxy service, pipeline, transport, XQuery and
	 * UDDI.
	 */
	public static final String kProxyService="ProxyService";
	public static final String kPipeline="Pipeline";
	public static final String kTransport="Transport";
	public static final String kXQuery="XQuery";
	public static final String kUDDI = "UDDI";

	/**
	 * Tokens of the form {name}; the text inside the braces does not always follow the constant
	 * name, e.g. kPipelineProxyPlaceholder is {pipelineproxyname}.
	 */
	public static final String kServiceNamePlaceholder="{servicename}";
	public static final String kXQueryTextPlaceHolder="{xquerytext}";
	public static final String kProxyNamePlaceholder="{proxyname}";
	public static final String kOperationNamePlaceholder="{operationname}";
	public static final String kPipelineNamePlaceholder="{pipelinename}";
	public static final String kPipelineProxyPlaceholder="{pipelineproxyname}";
	public static final String kTransportTypePlaceholder="{transporttype}";
	public static final String kTransportProviderPlaceholder="{transportprovider}";
	public static final String kTransportInboundPlaceholder="{transportinbound}";
	public static final String kTransportOutboundPlaceholder="{transportoutbound}";
	public static final String kTransportInboundURLPlaceholder="{inboundurl}";
	public static final String kTransportOutboundURLPlaceholder="{outboundurl}";
	public static final String kServiceTypePlaceholder="{servicetype}";
	public static final String kProxyServicePlaceholder = "{proxyservice}";
	
	public static final String kProxySvcNamePlaceholder = "{proxysvcname}";
	
	
	/**
	 * These three break the pattern further: the inquiry and import tokens end in holder and the
	 * publish token ends in placeholder, so copy values from here rather than rebuild them.
	 */
	public static final String kUDDIInquiryURLPlaceholder = "{uddiinquiryholder}"; 
	public static final String kUDDIPublishURLPlaceholder = "{uddipublishplaceholder}";
	public static final String kUDDIImportURLPlaceholder = "{uddiimportholder}";
	public static final String kBusinessSvcPlaceholder = "{bizservice}";
	
	// Param constants for business service maps
	public static final String kBSOperationPlaceholder = "{bsoperationname}";
    /**
     * Request, response and error operation tokens, paired with kPSReqOperationKey,
     * kPSRespOperationKey and kPSErrOperationKey below.
     */
    public static final String kPSReqOperationPlaceholder = "{reqoperationname}";
	public static final String kPSRespOperationPlaceholder = "{respoperationname}";
	public static final String kPSErrOperationPlaceholder = "{erroperationname}";

	//Param constants for mapping resource metrics
	public static final String kMapResProxyServicePlaceholder = "{proxyresname}";

	/**
	 * Fallback names, each starting with Unknown.
	 */
	public static final String kUnknownService="UnknownService";
	public static final String  kUnknownOperationName="UnknownOperationName";
	public static final String kUnknownXquery="UnknownXQuery";
	public static final String kUnknownProxy="UnknownProxyName";
	public static final String kUnknownPipeline="UnknownPipelineName";
	public static final String kUnknownTransportType="UnknownTransportType";
	public static final String kUnknownTransportProvider="UnknownTransportProvider";
	public static final String kUnknownTransportInbound="UnknownTransportInbound";
	public static final String kUnknownTransportOutbound="UnknownTransportOutbound";
	public static final String kUnknownTransportInboundURL="UnknownTransportInboundURL";
	public static final String kUnknownTransportOutboundURL="UnknownTransportOutboundURL";

	public static final String kUnknownUDDIInquiryURL = "UnknownUDDIInquiryURL";
	public static final String kUnknownUDDIPublishURL = "UnknownUDDIPublishURL";
	public static final String kUnknownUDDIImportURL = "UnknownUDDIImportURL";
	public static final String kUnknownBusiness = "UnknownBusinessName";
	/**
	 * kUnknownBSOperation, kUnknownPSOperation and kUnknownOperationName hold the same text, so
	 * the value alone does not show which of them produced it.
	 */
	public static final String kUnknownBSOperation = "UnknownOperationName";
	public static final String kUnknownPSOperation = "UnknownOperationName";

	//Param constants for mapping resource metrics
	public static final String kMapResUnknownProxy = "UnknownProxyResponseName";
	
	/**
	 * kDefaultURL is a single space, not empty, so equals and length checks tell it apart from
	 * kEmptyString.
	 */
	public static final String kDefaultURL = " ";
	public static final String kEmptyString = "";

	/**
	 * Thirteen punctuation characters held in one string, with an underscore string as their
	 * replacement.
	 */
	public static final String kURLTokens=":@=&$-+!*'(),";
	public static final String kURLTokenReplacementString="_";
	
	/**
	 * Only the colon is listed, the same character as kMetricSeparator, with an underscore char as
	 * its replacement.
	 */
	public static final char kIllegalResourceChars[] = {':' };
	public static final char kResourceReplacementChar ='_';
	
	//map keys
	public static final String kOperationNameKey ="com.dorratra.powerpack.alsb.OperationNameKey";
	public static final String kServiceTypeKey = "com.dorratra.powerpack.alsb.ServiceTypeKey";
	public static final String kServiceNameKey = "com.dorratra.powerpack.alsb.ServiceNameKey";
	public static final String kXqueryKey = "com.dorratra.powerpack.alsb.XqueryKey";
	public static final String kProxyKey = "com.dorratra.powerpack.alsb.ProxyKey";
	public static final String kPipelineKey = "com.dorratra.powerpack.alsb.PipelineKey";
	public static final String kPipelineProxyKey = "com.dorratra.powerpack.alsb.PipelineProxyKey";
	public static final String kTransportTypeKey = "com.dorratra.powerpack.alsb.TransportTypeKey";
	public static final String kTransportProviderKey = "com.dorratra.powerpack.alsb.TransportProviderKey";
	public static final String kTransportInboundKey = "com.dorratra.powerpack.alsb.TransportInboundKey";
	public static final String kTransportOutboundKey="com.dorratra.powerpack.alsb.TransportOutboundKey";
	public static final String kTransportInboundURLKey = "com.dorratra.powerpack.alsb.InboundURLKey";
	public static final String kTransportOutboundURLKey = "com.dorratra.powerpack.alsb.OutboundURLKey";
	public static final String kProxySvcKey = "com.dorratra.powerpack.alsb.ProxyServiceKey";
	
	public static final String kProxySvcNameKey = "com.dorratra.powerpack.alsb.ProxySvcNameKey";

	//BusinessService maps
	public static final String kUDDIInquiryURLKey = "com.dorratra.powerpack.alsb.UDDIInquiryURLKey";
	public static final String kUDDIPublishURLKey = "com.dorratra.powerpack.alsb.UDDIPublishURLKey";
	public static final String kUDDIImportURLKey = "com.dorratra.powerpack.alsb.UDDIImportURLKey";
	public static final String kBusinessSvcKey = "com.dorratra.powerpack.alsb.BusinessSvcKey";

	// param keys for Business Service oplevel and mapping response metrics to proxy
	public static final String kBSOperationKey = "com.dorratra.powerpack.alsb.BSOperation";
	public static final String kMapResProxySvcNameKey = "com.dorratra.powerpack.alsb.MapResProxySvcNameKey";
    public static final String kPSReqOperationKey = "com.dorratra.powerpack.alsb.ReqOperation";
	public static final String kPSRespOperationKey = "com.dorratra.powerpack.alsb.RespOperation";
	public static final String kPSErrOperationKey = "com.dorratra.powerpack.alsb.ErrOperation";
	/**
	 * Keys for start time, response time, correlation ID and sequence ID; unlike most keys above,
	 * they have no Key suffix.
	 */
	public static final String kBSStartTimeKey = "com.dorratra.powerpack.alsb.startTime";
	public static final String kBSResponseTimeKey = "com.dorratra.powerpack.alsb.responseTime";
	public static final String kBSCorrelationIdKey = "com.dorratra.powerpack.alsb.BSCorrelationId";
	public static final String kBSSeqIdKey = "com.dorratra.powerpack.alsb.BSSeqId";

	/**
	 * Method names for reflective lookup; the name after METHODNAME_ is not always the method
	 * itself, e.g. METHODNAME_getVariable is getVariableValue and METHODNAME_getSoapHeader is
	 * getHeader.
	 */
	public static final String METHODNAME_isInbound = "isInbound";
	public static final String METHODNAME_getFullName = "getFullName";
	public static final String METHODNAME_getServiceRef = "getServiceRef";
	public static final String METHODNAME_getVariable = "getVariableValue";
	public static final String METHODNAME_setVariable = "setVariableValue";
	public static final String METHODNAME_getMessageContext = "getMessageContext";
	public static final String METHODNAME_getURI = "getURI";
        public static final String METHODNAME_setHeader="setHeader";
	public static final String METHODNAME_getSoapHeader="getHeader";
        /**
         * KHeaderFront, then a correlation ID, then KHeaderEnd gives one SOAP Header element
         * holding an empty WSCorIDSOAPHeader element whose CorID attribute is that ID. Example: ID
         * abc gives ...CorID="abc" followed by the xmlns attribute, the closing slash and the end
         * tag. An ID containing a double quote would end the attribute early.
         */
        public static final String KHeaderFront="<env:Header xmlns:env=\"http://schemas.xmlsoap.org/soap/envelope/\"><WSCorIDSOAPHeader CorID=\"";
	public static final String KHeaderEnd="\" xmlns=\"http://www.wilytech.com/\"/></env:Header>";
        /**
         * Namespace and local name of the correlation element, the same values written into
         * KHeaderFront and KHeaderEnd.
         */
        public static final String KwilySoapHeaderns="http://www.wilytech.com/";
        public static final String KwilySoapHeaderName="WSCorIDSOAPHeader";
	public static final String kBSError = "Error in Business Service";
	public static final String kproxyname = "proxyservice";
	public static final String kbusinessname = "businessservice";
	public static final String kMetricSeparator = ":";
        /**
         * Names for errors and responses per interval and for average response time in
         * milliseconds.
         */
        public static final String kERROR_METRIC = "Errors Per Interval";
        public static final String kRESPONSES_METRIC = "Responses Per Interval";
        public static final String kAVGRESPTIME_METRIC = "Average Response Time (ms)";
	public static final String kBSTxnTraceId="BS_TxnTraceId";

}
