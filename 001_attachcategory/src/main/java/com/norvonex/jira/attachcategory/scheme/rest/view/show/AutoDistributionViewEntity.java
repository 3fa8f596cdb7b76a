/*
 * Carries a category's auto-distribution rule as a numeric match type id plus a value string. The
 * package-private constructor builds it from a stored AutoDistribution, and the public no-arg
 * constructor lets JAXB fill it from a request.
 */
package com.norvonex.jira.attachcategory.scheme.rest.view.show;

import com.norvonex.jira.attachcategory.scheme.AutoDistributionRuleType;
import com.norvonex.jira.attachcategory.scheme.dto.entity.AutoDistribution;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@SuppressWarnings("unused")
@XmlRootElement
public class AutoDistributionViewEntity {
    @XmlElement
    private Integer matchType;

    @XmlElement
    private String value;

    public AutoDistributionViewEntity() {
    }

    AutoDistributionViewEntity(AutoDistribution autoDistribution) {
        this.matchType = autoDistribution.getType().getId();
        this.value = autoDistribution.getValue();
    }

    public Integer getMatchType() {
        return matchType;
    }

    /**
     * Resolves matchType through AutoDistributionRuleType, the reverse of the getType().getId()
     * call in the constructor.
     */
    public AutoDistributionRuleType getRuleType() {
        return AutoDistributionRuleType.getAutoDistributionRuleType(matchType);
    }

    public String getValue() {
        return value;
    }
}
