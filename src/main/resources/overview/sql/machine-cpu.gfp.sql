-- Machines that sent an inspection report in the range, rated by their average CPU usage (percent):
-- good up to the fair threshold, fair up to the poor threshold, poor above it
select case when cpu > poor_threshold then '2' when cpu > fair_threshold then '1' else '0' end as label,
       fair_threshold, poor_threshold, node_id as unique_id
from (select sr.node_id, avg(sr.cpu_usage) as cpu, 50 as fair_threshold, 80 as poor_threshold
      from tnt_audit.summaryreports sr
      where sr.end_date between :start_date and :end_date
      group by sr.node_id) as m
