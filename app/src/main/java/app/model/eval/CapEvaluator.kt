package app.model.eval

import app.model.ConditionGroup
import app.model.condition.ConditionEvaluator
import app.model.event.LoggedEvent
import preconditions.PreconditionRule

/** Checks a precondition group against the events logged within the rule's window. */
class CapEvaluator(val rule: PreconditionRule, val conditionEval: ConditionEvaluator) {

    /** Each nested group must find a logged event with its name and matching parameters; joined by the group's operator. */
    fun evaluate(group: ConditionGroup, events: Array<LoggedEvent>): Boolean {
        val results = group.conditions.filterIsInstance<ConditionGroup>().map { event -> matchesAny(event, events) }
        return if (group.operator.equals("or", ignoreCase = true)) results.any { it } else results.all { it }
    }

    private fun matchesAny(event: ConditionGroup, events: Array<LoggedEvent>): Boolean = events.any { logged ->
        logged.eventName == event.eventName && event.conditions.let { conditions ->
            if (event.operator.equals("or", ignoreCase = true) && conditions.isNotEmpty()) {
                conditions.any { conditionEval.matches(it, logged.params) }
            } else {
                conditions.all { conditionEval.matches(it, logged.params) }
            }
        }
    }
}
