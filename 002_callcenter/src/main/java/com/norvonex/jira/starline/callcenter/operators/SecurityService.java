package com.norvonex.jira.starline.callcenter.operators;

import com.atlassian.jira.security.JiraAuthenticationContext;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityService {
    private static final Logger log = LoggerFactory.getLogger(SecurityService.class);

    private static final Long LIFE_TIME = 10000L;

    private final Map<String, OperatorToken> operators = new HashMap<String, OperatorToken>();
    private JiraAuthenticationContext context;

    public SecurityService(JiraAuthenticationContext context) {
        this.context = context;
    }

    public String getToken(String operator) {
        log.debug("Operator {}: Request token", operator);
        if (!isAuthorized(operator)) {
            log.debug("Operator {}: Access denied", operator);
            return null;
        }
        synchronized (operators) {
            if (!operators.containsKey(operator)) {
                OperatorToken operatorToken = generateOperatorToken();
                operators.put(operator, operatorToken);
                log.debug("Operator {}: Generated token", operator);
                return operatorToken.getToken();
            }
            OperatorToken currentOperatorToken = operators.get(operator);
            if (System.currentTimeMillis() - currentOperatorToken.getTimestamp() < LIFE_TIME) {
                log.debug("Operator {}: Received a old token", operator);
                return currentOperatorToken.getToken();
            } else {
                OperatorToken operatorToken = generateOperatorToken();
                operators.put(operator, operatorToken);
                log.debug("Operator {}: Received a new token", operator);
                return operatorToken.getToken();
            }
        }
    }

    public boolean isOperatorAuthorized(AuthRequest authRequest) {
        String operator = authRequest.getOperator();
        String authRequestToken = authRequest.getToken();

        if (operators.containsKey(operator)) {
            OperatorToken operatorToken = operators.get(operator);
            String currentToken = operatorToken.getToken();
            Long currentTimestamp = operatorToken.getTimestamp();
            return authRequestToken.equals(currentToken) && System.currentTimeMillis() - currentTimestamp < LIFE_TIME;
        }
        return false;
    }

    private OperatorToken generateOperatorToken() {
        return new OperatorToken(UUID.randomUUID().toString(), System.currentTimeMillis());
    }

    private boolean isAuthorized(String operator) {
        return context.getUser().getName().equals(operator);
    }
}
