/*
 * Builds, rewrites, searches and evaluates expression trees for index formulas. Text passes
 * through Lexer and Parser into a tree of constant, variable, operator and function nodes, and
 * parse failures give a zero constant instead of an exception. A tree can be rewritten by
 * visitors, searched recursively for nodes of a type or for offset calls, or expanded level by
 * level from a system's stored index records until only elementary indexes remain. Evaluation is
 * handed to the platform formula engine, and a token-based formatter sets the spacing.
 */
package kd.fi.psa.business.base.formula;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.formula.platform.engine.RunFormulaException;
import kd.bos.kscript.runtime.InterpreterException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.psa.business.base.fas.index.model.FAFIndex;
import kd.fi.psa.business.base.formula.exception.LogicErrorException;
import kd.fi.psa.business.base.formula.exception.SyntaxErrorException;
import kd.fi.psa.business.base.formula.node.ConstantNode;
import kd.fi.psa.business.base.formula.node.ExpressionNode;
import kd.fi.psa.business.base.formula.node.FunctionNode;
import kd.fi.psa.business.base.formula.node.OperatorNode;
import kd.fi.psa.business.base.formula.node.VariableNode;
import kd.fi.psa.business.base.formula.parse.Lexer;
import kd.fi.psa.business.base.formula.parse.Parser;
import kd.fi.psa.business.base.formula.parse.Token;
import kd.fi.psa.business.base.formula.parse.TokenType;
import kd.fi.psa.business.base.formula.visitor.CompositeVisitor;
import kd.fi.psa.business.base.formula.visitor.ExpandCompositeIndicesVisitor;
import kd.fi.psa.business.base.formula.visitor.SimplifyOffsetVisitor;
import kd.fi.psa.business.base.formula.visitor.SplitOffsetVisitor;
import kd.fi.psa.common.base.fas.enums.FAFIndexCategoryEnum;

/**
 * 解析公式的工具类
 * 解析出错时返回值为零的常量节点
 */
public class FormulaEngine {
    private static final Log logger = LogFactory.getLog(FormulaEngine.class);

    /**
     * 根据公式文本构建节点树，不进行任何替换，获取原始节点
     *
     * @param expr 原始文本
     * @return 表达式节点
     */
    public static ExpressionNode parseExpressionOriginalNode(String expr) {
        // A new Lexer and Parser are created per call, so no state is kept between parses.
        try {
            Lexer lexer = new Lexer(expr);
            Parser parser = new Parser(lexer);
            return parser.parse();
        } catch (SyntaxErrorException | LogicErrorException e) {
            logger.error("parseExpressionOriginalNode error: ", e);
            //构建树的时候出错，返回零
            return new ConstantNode(BigDecimal.ZERO);
        }
    }

    /**
     * 根据公式文本构建节点树
     *
     * @param expr 原始文本
     * @return 表达式节点
     */
    public static ExpressionNode parseExpressionNode(String expr, Map<String, FAFIndex> indexMap) {
        try {
            ExpressionNode root = parseExpressionOriginalNode(expr);
            // This only guards a parser returning null, since parse errors already come back as a
            // zero constant.
            if (null == root) {
                logger.info("parseExpressionOriginalNode is null");
                return new ConstantNode(BigDecimal.ZERO);
            }
            //组合指标的转换
            return simplyExpression(root, indexMap);
        } catch (SyntaxErrorException | LogicErrorException e) {
            logger.error("parseExpressionNode error: ", e);
            //构建树的时候出错，返回零
            return new ConstantNode(BigDecimal.ZERO);
        }
    }

    public static ExpressionNode simplyExpression(ExpressionNode root, Map<String, FAFIndex> indexMap) {
        // Visitors are registered in this order: composite indexes are expanded from indexMap
        // first, then offset calls are simplified and then split.
        CompositeVisitor compositeVisitor = new CompositeVisitor().addVisitor(new ExpandCompositeIndicesVisitor(indexMap))
                .addVisitor(new SimplifyOffsetVisitor()).addVisitor(new SplitOffsetVisitor());
        return root.accept(compositeVisitor);
    }

    /**
     * 根据表达式节点，提取所有变量
     *
     * @param root 表达式节点
     */
    public static List<String> parseVariableNodes(ExpressionNode root) {
        List<VariableNode> variableNodes = parseExpressionNodes(root, VariableNode.class);
        // Names are deduplicated in first-seen order, so "a*a+b" gives [a, b].
        return variableNodes.stream().map(VariableNode::getName).distinct().collect(Collectors.toList());
    }

    /**
     * 根据表达式节点，提取所有表达式
     *
     * @param root     表达式节点
     * @param nodeType 表达式类型
     */
    public static <T extends ExpressionNode> List<T> parseExpressionNodes(ExpressionNode root, Class<T> nodeType) {
        // Walks in pre-order: the node itself first, then left before right, or the arguments in
        // order. Only operator and function nodes are descended into, and a null root gives an
        // empty list.
        List<T> result = new ArrayList<>();

        if (root == null) {
            return result;
        }

        if (nodeType.isInstance(root)) {
            result.add(nodeType.cast(root));
        }

        if (root instanceof OperatorNode) {
            OperatorNode operatorNode = (OperatorNode) root;
            result.addAll(parseExpressionNodes(operatorNode.getLeft(), nodeType));
            result.addAll(parseExpressionNodes(operatorNode.getRight(), nodeType));
        } else if (root instanceof FunctionNode) {
            FunctionNode functionNode = (FunctionNode) root;
            for (ExpressionNode arg : functionNode.getArguments()) {
                result.addAll(parseExpressionNodes(arg, nodeType));
            }
        }

        return result;
    }


    /**
     * 解析表达式
     * @param expr 原始文本
     * @param indexMap 指标编码与指标的映射
     * @return 解析后的表达式文本
     */
    public static String parseExpression(String expr, Map<String, FAFIndex> indexMap) {
        ExpressionNode node = parseExpressionNode(expr, indexMap);
        // A failed parse returns the text form of the zero constant rather than null.
        return node != null ? node.toString() : null;
    }

    /**
     * 计算表达式
     *
     * @param expr 表达式字符串
     * @return 表达式后的值
     */
    public static Object evaluateExpression(String expr, Map<String, BigDecimal> variables) throws ArithmeticException {
        try {
            // The variables map supplies the value of each named variable used in the expression.
            return kd.bos.formula.platform.engine.FormulaEngine.runFormula(expr, variables);
        } catch (RunFormulaException e) {
            // An ArithmeticException nested two levels deep, inside an InterpreterException inside
            // RunFormulaException, is rethrown unwrapped so callers can catch arithmetic failures
            // directly. Every other failure is logged and wrapped in a RuntimeException.
            if (e.getCause() instanceof InterpreterException && e.getCause().getCause() instanceof ArithmeticException) {
                throw (ArithmeticException) e.getCause().getCause();
            }
            logger.error("evaluateExpression error: ", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 格式化公式表达式
     * 去掉多余的空格，逗号后面加空格
     *
     * @param expr 公式表达式
     * @return 格式化后的表达式
     */
    public static String formatExpression(String expr) {
        Lexer lexer = new Lexer(expr);
        StringBuilder formatted = new StringBuilder();
        Token token;
        Token prevToken = null;

        // The loop ends when the lexer returns null. A comma gets a trailing space, which the next
        // token sees as whitespace, so no second space is added. The final trim removes a space
        // left after a trailing comma.
        while ((token = lexer.nextToken()) != null) {
            String tokenValue = token.getValue();
            TokenType tokenType = token.getType();

            if (tokenType == TokenType.COMMA) {
                addToken(formatted, tokenValue, prevToken);
                formatted.append(" ");
            } else {
                addToken(formatted, tokenValue, prevToken);
            }

            prevToken = token;
        }

        return formatted.toString().trim();
    }

    /**
     * @description 添加标记到格式化的字符串
     *
     * @param sb        格式化的字符串
     * @param token     标记
     * @param prevToken 上一个标记
     */
    private static void addToken(StringBuilder sb, String token, Token prevToken) {
        // A space is added only when output is non-empty, does not already end in whitespace, and
        // the previous token is not a FUNCTION token, so a function name stays attached to what
        // follows it.
        if (sb.length() > 0 && prevToken != null &&
                !Character.isWhitespace(sb.charAt(sb.length() - 1)) &&
                prevToken.getType() != TokenType.FUNCTION) {
            sb.append(" ");
        }
        sb.append(token);
    }

    public static boolean containsOffSetFunction(ExpressionNode expressionNode) {
        return !getOffSetFunction(expressionNode).isEmpty();
    }

    public static Set<FunctionNode> getOffSetFunction(ExpressionNode expressionNode) {
         // A null tree gives an empty set; otherwise every node from getNodesByFilter whose
         // function name exactly equals "offset" is collected.
         return Optional.ofNullable(expressionNode).map(w -> w.getNodesByFilter(t -> {
                    if (t instanceof FunctionNode) {
                        return FunctionRegistry.FUNCTION_OFFSET.equals(((FunctionNode) t).getFunctionName());
                    }
                    return false;
                })).orElseGet(Collections::emptySet)
                 .stream().map(t->(FunctionNode)t).collect(Collectors.toSet());
    }


    /**
     * 递归解析公式，将组合指标展开为基本指标
     * @param expr 原始公式
     * @return 表达式节点
     */
    public static ExpressionNode recurseParseToBase(String expr,Long systemId) {
        // Each top-level call starts with an empty map, which then holds every resolved variable
        // across all nested calls.
        Map<String,ExpressionNode> allVarNodeMap=new HashMap<>(16);
        return doRecurseParseToBase(expr,systemId,allVarNodeMap);
    }

    /**
     * 递归解析公式，按层查询变量对应的指标并展开
     * @param expr 原始公式
     * @param allVarNodeMap 已解析的变量节点
     * @return 表达式节点
     */
    private static ExpressionNode doRecurseParseToBase(String expr,Long systemId,Map<String,ExpressionNode> allVarNodeMap){
        //解析普通公式
        ExpressionNode rootNode=parseExpressionOriginalNode(expr);
        // 当前正处理的变量节点，循环时这个Set的含义是下一轮要处理的变量节点
        Set<VariableNode> nodeSet=new HashSet<>(16);
        //遍历所有变量节点
        findVarNode(rootNode,allVarNodeMap,nodeSet);
        // Each round handles one level. The variables found in the previous round are loaded
        // together, and a composite's own unresolved variables become the next round's set. The
        // loop ends when a round finds nothing new.
        do{
            //获取本次需要处理的变量节点对应的索引
            Set<VariableNode> levelSet=nodeSet;
            nodeSet = new HashSet<>(16);
            Set<String> varis = levelSet.stream().map(VariableNode::getName).collect(Collectors.toSet());
            // Index records are loaded from cache for this system only and keyed by number;
            // Collectors.toMap throws IllegalStateException if two records share a number.
            Map<String, DynamicObject> indexMap = BusinessDataServiceHelper.loadFromCache("psa_fasindex", new QFilter[]{new QFilter("system", "=",systemId),
                    new QFilter("number", "in", varis)}).values().stream().collect(Collectors.toMap(dynamicObject -> dynamicObject.getString("number"), Function.identity()));
            for(String var: varis){
                DynamicObject index = indexMap.get(var);
                if(null==index){
                    logger.warn("index {} not exist",var);
                    // One unknown variable abandons the whole expansion, and the entire formula
                    // becomes zero, not just that variable.
                    return new ConstantNode(BigDecimal.ZERO);
                }
                String category = index.getString("category");
                if(FAFIndexCategoryEnum.ELEMENTARY.getCode().equals(category)){
                    //对于基本类型，直接构建VariableNode，作为最底层的变量节点
                    allVarNodeMap.put(var,new VariableNode(var));
                }else if (FAFIndexCategoryEnum.COMPOSITE.getCode().equals(category)){
                    String indexFormula = index.getString("indexformula");
                    //保留当前变量节点对应的树
                    findVarNode(parseExpressionOriginalNode(indexFormula),allVarNodeMap,nodeSet);
                    // The composite's formula is expanded recursively with the same shared map,
                    // and the finished tree is stored for the variable. Categories other than
                    // elementary and composite get no map entry, so those variables stay as they
                    // are.
                    allVarNodeMap.put(var, doRecurseParseToBase(indexFormula,systemId, allVarNodeMap));
                }
            }
        }while (!nodeSet.isEmpty());
        //到这里可构建完整树，因为中间变量全部被替换
        return buildTreeNode(rootNode,allVarNodeMap);
    }

    /**
     * Collects only variables whose name is not yet a key of the map, so names already resolved
     * are not loaded again; null argument lists are skipped.
     */
    private static void findVarNode(ExpressionNode node,Map<String,ExpressionNode> childNodeMap,Set<VariableNode> nodeSet){
        if(null==node){
            return;
        }
        if(node instanceof VariableNode){
            VariableNode variableNode=(VariableNode)node;
            if(!childNodeMap.containsKey(variableNode.getName())){
                nodeSet.add(variableNode);
            }
        }else if(node instanceof OperatorNode){
            OperatorNode operatorNode=(OperatorNode)node;
            findVarNode(operatorNode.getLeft(), childNodeMap, nodeSet);
            findVarNode(operatorNode.getRight(), childNodeMap, nodeSet);
        }else if(node instanceof FunctionNode){
            FunctionNode functionNode=(FunctionNode)node;
            Optional.ofNullable(functionNode.getArguments()).ifPresent(t->{
                t.forEach(w->{
                    findVarNode(w, childNodeMap, nodeSet);
                });
            });
        }
    }

    public static ExpressionNode buildTreeNode(ExpressionNode node,Map<String,ExpressionNode> allNodeMap){
        if(node instanceof VariableNode){
            VariableNode variableNode=(VariableNode)node;
            // Variables without a map entry stay unchanged. The substituted subtree is not walked
            // again here, since the recursive call built it fully. A variable used twice gets the
            // same subtree object in both places.
            return allNodeMap.getOrDefault(variableNode.getName(), variableNode);
        }else if(node instanceof OperatorNode){
            OperatorNode operatorNode=(OperatorNode)node;
            operatorNode.setLeft(buildTreeNode(operatorNode.getLeft(),allNodeMap));
            operatorNode.setRight(buildTreeNode(operatorNode.getRight(),allNodeMap));
        }else if(node instanceof FunctionNode)      {
            FunctionNode functionNode=(FunctionNode)node;
            if(null!=functionNode.getArguments()){
                List<ExpressionNode> args = functionNode.getArguments().stream().map(t -> {
                    return buildTreeNode(t, allNodeMap);
                }).collect(Collectors.toList());
                functionNode.setArguments(args);
            }
        }
        // Operator and function nodes are changed in place and returned as the same object.
        return node;
    }

}
