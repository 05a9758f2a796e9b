grammar Variables;

// One whole "${...}" placeholder, as ExpressionHandler cuts it out of a value.
eval
    : (commonInput | taskInput | workflowInput | workflowOutput) EOF
    ;

// ${inputs.NAME}
commonInput
    : '${' 'inputs' '.' Identifier '}'
    ;

// ${tasks.TASK.outputs.NAME}
taskInput
    : '${' 'tasks' '.' Identifier '.' 'outputs' '.' Identifier '}'
    ;

// ${workflows.WF.inputs.NAME}
workflowInput
    : '${' 'workflows' '.' Identifier '.' 'inputs' '.' Identifier '}'
    ;

// ${workflows.WF.outputs.NAME}
workflowOutput
    : '${' 'workflows' '.' Identifier '.' 'outputs' '.' Identifier '}'
    ;

Identifier
    : [a-zA-Z_-] [a-zA-Z0-9_-]*
    ;
